/*
 * Writes a zip at zipFilePath with one entry per template, named app_templateId.sql. Each entry
 * holds GetProcTemplatePresetSQLCmd's script encoded as UTF-8. IO failures are rethrown as
 * WFEngineException, and the zip File is returned.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 导出模板的预置数据脚本：每个模板一个SQL脚本，打包到给定路径的 zip 文件。
 */
public class ExportProcTemplatePresetSQL implements Command<File>, Serializable {
    private static final long serialVersionUID = 1L;

    private String app;
    private String zipFilePath;
    private List<Long> templateIds;

    public ExportProcTemplatePresetSQL(String app, String zipFilePath, List<Long> templateIds) {
        this.app = app;
        this.zipFilePath = zipFilePath;
        this.templateIds = templateIds;
    }

    @Override
    public File execute(CommandContext commandContext) {
        File zip = new File(zipFilePath);
        // try-with-resources closes the stream even when an entry fails. FileOutputStream creates
        // the file, or empties an existing one, before any entry is written.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A null list still yields a valid zip with no entries.
            if (templateIds != null) {
                for (Long templateId : templateIds) {
                    // A template that is not found gives an empty script, which is still written
                    // as an empty entry.
                    String script = new GetProcTemplatePresetSQLCmd(app, templateId).execute(commandContext);
                    // Repeating an id repeats the entry name; ZipOutputStream rejects that with a
                    // ZipException, which surfaces as WFEngineException.
                    out.putNextEntry(new ZipEntry(String.format("%s_%s.sql", app, templateId)));
                    out.write(script.getBytes(StandardCharsets.UTF_8));
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new WFEngineException(e.getMessage(), e);
        }
        return zip;
    }
}
