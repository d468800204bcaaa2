/*
 * Serializes one multilingual long-text value into a JAXB-marshalled XML string and stores it in
 * the data object's own file map under its XML file name. Both public entry points build a list of
 * primary-key column descriptors and pass it to a shared builder: one uses a single key column,
 * the other an id plus locale pair. The shared builder fills one collection entry with the
 * workflow route key, table, column, text type and content before marshalling. A marshalling
 * failure is only logged and leaves the file map unchanged.
 */
package kd.bos.sqlscript;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.util.MultiLangLongTextData;

public class PreInsLongTextDataUtil {

    private static Log logger = LogFactory.getLog(PreInsLongTextDataUtil.class);

    /**
     * Keys the row by one column, FPKID, whose value comes from getPk(); its type code 1 is the
     * same code the locale column uses in the other entry point.
     */
    public static void buildTextXml(MultiLangLongTextData multiLangLongTextData) {
        List<PKCol> pkCols = new ArrayList<PKCol>(16);
        PKCol pkCol = new PKCol();
        pkCol.setName("FPKID");
        pkCol.setType(1);
        pkCol.setValue(multiLangLongTextData.getPk());
        pkCols.add(pkCol);
        buildTextXmlCommon(multiLangLongTextData, pkCols);
    }

    /**
     * Keys the row by two columns, so the id and the updated language together pick the target
     * row; the id is stored in string form, e.g. id 42 becomes "42".
     */
    public static void buildTextXmlByPkIdAndLocaleId(MultiLangLongTextData multiLangLongTextData) {
        List<PKCol> pkCols = new ArrayList<PKCol>(16);
        PKCol idCol = new PKCol();
        idCol.setName("FID");
        idCol.setType(11);
        idCol.setValue(String.valueOf(multiLangLongTextData.getId()));
        pkCols.add(idCol);
        PKCol localeCol = new PKCol();
        localeCol.setName("FLOCALEID");
        localeCol.setType(1);
        localeCol.setValue(multiLangLongTextData.getUpdatedLang());
        pkCols.add(localeCol);
        buildTextXmlCommon(multiLangLongTextData, pkCols);
    }

    /**
     * The XML text goes only into multiLangLongTextData's own map, so a second call with the same
     * file name overwrites the earlier entry.
     */
    private static void buildTextXmlCommon(MultiLangLongTextData multiLangLongTextData, List<PKCol> pkCols) {
        PreInsLongTextDataCollection ltds = new PreInsLongTextDataCollection();
        PreInsLongTextData longTextData = new PreInsLongTextData();
        longTextData.setDbKey(DBRoute.workflow.getRouteKey());
        longTextData.setTable(multiLangLongTextData.getStrTableName());
        longTextData.setColname(multiLangLongTextData.getColName());
        longTextData.setTexttype("nclob");
        longTextData.setPkCol(pkCols);
        longTextData.setData(multiLangLongTextData.getContent());
        ltds.add(longTextData);
        if (ltds.size() > 0) {
            JAXBContext cont = null;
            try {
                // A new JAXB context is created on every call; on JAXBException nothing is stored
                // and the caller gets no signal beyond the log entry.
                cont = JAXBContext.newInstance(PreInsLongTextDataCollection.class);
                Marshaller marshaller = cont.createMarshaller();
                StringWriter sw = new StringWriter();
                marshaller.marshal(ltds, sw);
                multiLangLongTextData.getLongTextDataFile().put(multiLangLongTextData.getXmlFileName(), sw.toString());
            } catch (JAXBException e) {
                logger.error("buildTextXml error", e);
            }
        }
    }

}
