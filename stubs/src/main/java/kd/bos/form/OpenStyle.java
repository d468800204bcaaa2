/* Stand-in for the host platform's form open style. */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String inlineStyleCss;

    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
    public String getInlineStyleCss() { return inlineStyleCss; }
    public void setInlineStyleCss(String inlineStyleCss) { this.inlineStyleCss = inlineStyleCss; }
}
