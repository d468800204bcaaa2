package kd.bos.workflow.bpmn.converter;

import java.io.IOException;
import java.lang.reflect.Modifier;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.AbstractTypeResolver;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.converter.field.TransIgnore;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Helpers shared by the JSON converters: reading a property of a designer cell, and the object
 * mapper that binds a cell's properties to the model classes and back.
 */
public class BpmnJsonConverterUtil {

    public static final String PROPERTIES = "properties";

    private static final ObjectMapper MAPPER = createMapper();

    private BpmnJsonConverterUtil() {
    }

    /**
     * The property of a cell (or of the diagram); a cell without it, or with a JSON null, gives
     * null.
     */
    public static JsonNode getProperty(String name, JsonNode objectNode) {
        if (objectNode == null) {
            return null;
        }
        JsonNode properties = objectNode.get(PROPERTIES);
        JsonNode property = properties != null ? properties.get(name) : null;
        return property == null || property.isNull() ? null : property;
    }

    public static String getPropertyValueAsString(String name, JsonNode objectNode) {
        JsonNode property = getProperty(name, objectNode);
        return property == null ? null : property.asText();
    }

    /**
     * The mapper for model beans: properties it does not know are skipped, nulls are not written,
     * members marked TransIgnore are left out, and the entity interfaces are read as their Impl
     * classes.
     */
    public static ObjectMapper getObjectMapper() {
        return MAPPER;
    }

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        mapper.configure(DeserializationFeature.FAIL_ON_MISSING_EXTERNAL_TYPE_ID_PROPERTY, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        // model beans are read and written by their fields, so derived getters and helper
        // setters play no part
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.addHandler(new LenientHandler());
        mapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean hasIgnoreMarker(AnnotatedMember m) {
                return m.hasAnnotation(TransIgnore.class) || super.hasIgnoreMarker(m);
            }
        });
        SimpleModule module = new SimpleModule("bpmn") {
            private static final long serialVersionUID = 1L;

            @Override
            public void setupModule(SetupContext context) {
                super.setupModule(context);
                context.addAbstractTypeResolver(new ImplTypeResolver());
            }
        };
        module.addAbstractTypeMapping(ILocaleString.class, LocaleString.class);
        module.setMixInAnnotation(AbstractEntity.class, EntityMixIn.class);
        mapper.registerModule(module);
        return mapper;
    }

    /**
     * Reads an entity interface X as the class XImpl beside it.
     */
    private static class ImplTypeResolver extends AbstractTypeResolver {
        @Override
        public JavaType findTypeMapping(DeserializationConfig config, JavaType type) {
            Class<?> raw = type.getRawClass();
            if (!raw.isInterface() && !Modifier.isAbstract(raw.getModifiers())) {
                return null;
            }
            try {
                Class<?> impl = Class.forName(raw.getName() + "Impl", false, raw.getClassLoader());
                return raw.isAssignableFrom(impl) ? config.constructType(impl) : null;
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * A value of another shape than the model field (e.g. text where a list is expected) is
     * skipped and leaves the field empty, so one odd property does not spoil the whole model.
     */
    private static class LenientHandler extends DeserializationProblemHandler {
        @Override
        public Object handleUnexpectedToken(DeserializationContext ctxt, JavaType targetType, JsonToken t,
                JsonParser p, String failureMsg) throws IOException {
            p.skipChildren();
            return null;
        }

        @Override
        public Object handleMissingInstantiator(DeserializationContext ctxt, Class<?> instClass,
                ValueInstantiator valueInsta, JsonParser p, String msg) throws IOException {
            p.skipChildren();
            return null;
        }

        @Override
        public Object handleWeirdStringValue(DeserializationContext ctxt, Class<?> targetType, String valueToConvert,
                String failureMsg) {
            return null;
        }

        @Override
        public Object handleWeirdNumberValue(DeserializationContext ctxt, Class<?> targetType, Number valueToConvert,
                String failureMsg) {
            return null;
        }
    }

    /**
     * Entity beans keep their values in a record, so they are read and written by their getters
     * and setters, without the record bookkeeping.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
            isGetterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
    @JsonIgnoreProperties(ignoreUnknown = true, value = { "dynamicObject", "persistentState",
            "attributesModifyRecords", "inserted", "deleted", "dynObjTypeName" })
    private abstract static class EntityMixIn {
    }
}
