package kd.bos.workflow.engine.comparetype;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.CompareTypeDto;

/**
 * The compare types a condition offers for a field, by its control type and, for base data, by
 * the referenced entity.
 */
public class CompareTypesUtils {

    private static final CompareTypesUtils INSTANCE = new CompareTypesUtils();
    private static final String BASEDATA = "F7";
    private static final String USER = "bos_user";
    private static final String ORG = "bos_org";

    private CompareTypesUtils() {
    }

    public static CompareTypesUtils get() {
        return INSTANCE;
    }

    /**
     * Base data fields compare by value or set; users may also be compared with workflow roles
     * (values of wf_role) and orgs with org types (values of wf_orgtype) or along the org tree.
     * Numbers and dates compare by order, other fields as text.
     */
    public List<CompareTypeDto> getCompareTypesByType(String controlType, String entityNumber) {
        List<CompareTypeDto> types = new ArrayList<>();
        if (BASEDATA.equals(controlType)) {
            add(types, CompareTypeEnum.EQUALS, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.CBELONG, CompareTypeEnum.CNOTBELONG);
            if (USER.equals(entityNumber)) {
                types.add(toDto(CompareTypeEnum.BR, "wf_role"));
                types.add(toDto(CompareTypeEnum.NR, "wf_role"));
            } else if (ORG.equals(entityNumber)) {
                add(types, CompareTypeEnum.BS, CompareTypeEnum.CS);
                types.add(toDto(CompareTypeEnum.ORG_BT, "wf_orgtype"));
                types.add(toDto(CompareTypeEnum.ORG_NOTBT, "wf_orgtype"));
            }
        } else if ("number".equals(controlType) || "date".equals(controlType) || "datetime".equals(controlType)) {
            add(types, CompareTypeEnum.EQUALS, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.GT, CompareTypeEnum.GTEQUAL,
                    CompareTypeEnum.LT, CompareTypeEnum.LTEQUAL);
        } else {
            add(types, CompareTypeEnum.EQUALS, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.LK, CompareTypeEnum.NL,
                    CompareTypeEnum.SW, CompareTypeEnum.EW);
        }
        add(types, CompareTypeEnum.EMPTY, CompareTypeEnum.NOTEMPTY);
        return types;
    }

    private static void add(List<CompareTypeDto> types, CompareTypeEnum... compareTypes) {
        for (CompareTypeEnum compareType : compareTypes) {
            types.add(new CompareTypeDto(compareType.getNumber(), compareType.getName().loadKDString()));
        }
    }

    private static CompareTypeDto toDto(CompareTypeEnum compareType, String entityId) {
        return new WfCompareTypeDto(compareType.getNumber(), compareType.getName().loadKDString(), entityId);
    }
}
