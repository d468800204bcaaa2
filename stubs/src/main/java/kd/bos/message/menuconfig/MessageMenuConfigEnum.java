/* Stand-in for the host platform's message centre menus. */
package kd.bos.message.menuconfig;

public enum MessageMenuConfigEnum {
    TOHANDLE("toHandle", "待办", "task"), HANDLED("handled", "已办", "task"), TOAPPLY("toApply", "在办申请", "task"),
    APPLYED("applyed", "已办申请", "task"), TOAPPLYNEW("toApplyNew", "我的申请（在办）", "task"),
    APPLYEDNEW("applyedNew", "我的申请（已办）", "task"), DELEGATE("delegate", "委托", "task"), TRANSFER("transfer", "转交", "task"),
    CUSTOM("custom", "自定义", "custom"), AUTOSETTING("autoSetting", "自动整理", "custom");

    private final String number;
    private final String name;
    private final String category;

    MessageMenuConfigEnum(String number, String name, String category) {
        this.number = number;
        this.name = name;
        this.category = category;
    }

    public String getNumber() { return number; }
    /** The navigation node of the menu. */
    public String getBillId() { return number; }
    public String getName() { return name; }
    public String getCategory() { return category; }
}
