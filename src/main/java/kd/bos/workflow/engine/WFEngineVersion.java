package kd.bos.workflow.engine;

/**
 * 
 * @Description:  工作流引擎版本字符串规则： 主版本.次版本.修正版本号.编译版本号
 * <p>
 * 版本升级规则：<br>
 * <ul>
 * <li>不兼容的API修改,需要新增或修改接口,升级到新的主版本</li>
 * <li>向下兼容的功能添加及开发需求,升级到新的次版本</li>
 * <li>向下兼容的故障产品及bug修复,升级到新的修正版本号</li>
 * </ul>
 *
 */
public class WFEngineVersion {
	
	/**
	 * This is the baseline for isHistoricalVersion, so raising it marks every lower version as
	 * historical.
	 */
	public static final String LASTESTVERSION = "5.1.0";
	
    /**
     * 返回工作流引擎的版本
     * 
     * @return 工作流引擎的版本字符串
     */
    public static String getVersion() {
        return LASTESTVERSION;
    }
    
	/**
	 * 
	 * @Description: 判断入参版本号是不是工作流引擎的历史版本，如果是历史版本则需要兼容。
	 * 
	 * @param version 版本号，主版本.次版本.修正版本号.编译版本号
	 * @return
	 */
    public static boolean isHistoricalVersion(String version){
        return isPreviousVersion(version, LASTESTVERSION);
    }
    
    /**
     * 
     * @Description: 判断入参版本号是不是早于最新版本
     * 
     * @param version 版本号，主版本.次版本.修正版本号.编译版本号
     * @param lastestVersion 最新版本
     * @return 入参版本小于最新版本号时，返回true；反之，返回false。
     */
    public static boolean isPreviousVersion(String version, String lastestVersion){
        if (version == null)
            return true;
        // A version without a dot is read as a major version only. A null version is treated as older than any other.
        int idx = version.indexOf('.');
        String major = idx < 0 ? version : version.substring(0, idx);
        
        int idx2 = lastestVersion.indexOf('.');
        String lastMajor = lastestVersion.substring(0, idx2);
        if (Integer.parseInt(major) < Integer.parseInt(lastMajor))
            return true;
        else if (Integer.parseInt(major) > Integer.parseInt(lastMajor))
            return false;
        
        String minor = minorPart(version, idx);
        String lastMinor = minorPart(lastestVersion, idx2);
        // Minor and patch are read as one decimal number and any build part is ignored.
        // "5.0.3" against "5.1.0" has equal majors, then compares 0.3 with 1.0 and
        // returns true. Equal versions return false.
        return Double.parseDouble(minor) < Double.parseDouble(lastMinor) ? true : false;
    }

    private static String minorPart(String v, int idx) {
        if (idx < 0)
            return "0";
        String rest = v.substring(idx + 1);
        int end = rest.indexOf('.', rest.indexOf('.') + 1);
        return end < 0 ? rest : rest.substring(0, end);
    }

}
