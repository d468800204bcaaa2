/*
 * Turns a JSON object string into a readable event-log message. The "exception" field is written
 * first, unindented, inside its own braces, and the remaining fields follow as a pretty-printed
 * JSON object.
 */
package kd.bos.workflow.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;

public class ParamsBuildUtil {

    /**
     * @func 格式化message格式
     * @throws JsonProcessingException
     */
    public static String jsonToStrForEventLogEntry(String jsonStr) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // The input must be a JSON object, because it is read into a map so that the exception
        // entry can be taken out before printing.
        Map<String, Object> json = mapper.readValue(jsonStr, Map.class);
        // 异常信息不换行
        Object exception = json.get("exception");
        StringBuilder exceptionBuilder = new StringBuilder();
        if(!ObjectUtils.isEmpty(exception)){
            // The value is cast to String and appended as it is, without JSON quoting. For
            // example, {"exception":"E","a":1} gives "{\nexception:E}", then ",\n", then the
            // indented {"a":1}.
            exceptionBuilder.append("{\n").append("exception").append(":").append((String)exception).append("}");
            // 移除异常信息
            json.remove("exception");
            // 其余信息换行展示
            if(!ObjectUtils.isEmpty(json)) exceptionBuilder.append(",\n");
        }
        String messageStr = "";
        // If exception was the only field, the map is now empty and just the exception block is
        // returned.
        if(!ObjectUtils.isEmpty(json)){
            messageStr =   mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
        }
        exceptionBuilder.append(messageStr);
        return exceptionBuilder.toString();
    }

}
