/*
 * Mutable state shared between the steps that expand one jsoup table. The two lists are created
 * here and filled by callers through their getters, while the other fields are set through the
 * setters.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;
import kd.bos.util.Pair;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 表格（分录循环）的解析信息：循环行的单元格关键字、分录、要删除的循环行、补序号的表头行与补空白序号的行
 */
public class TableAttrText {

	private Elements blankSeq;
	private List<Pair<String, Element>> keys = new ArrayList<>();
	private String entry;
	private Element trToDel;
	private Element trToPrepEnd;
	private boolean notSeq;

	public Elements getBlankSeq() {
		return blankSeq;
	}

	public List<Pair<String, Element>> getKeys() {
		return keys;
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	public Element getTrToDel() {
		return trToDel;
	}

	public void setTrToDel(Element trToDel) {
		this.trToDel = trToDel;
	}

	public Element getTrToPrepEnd() {
		return trToPrepEnd;
	}

	public void setTrToPrepEnd(Element trToPrepEnd) {
		this.trToPrepEnd = trToPrepEnd;
	}

	public boolean isNotSeq() {
		return notSeq;
	}

	public void setNotSeq(boolean notSeq) {
		this.notSeq = notSeq;
	}

	/**
	 * rowCount 为表格行数；notSeq 表示表格原本没有序号列
	 */
	public TableAttrText(int rowCount, boolean notSeq) {
		// rowCount only sets the starting capacity of the Elements list, which starts empty; a
		// negative count throws IllegalArgumentException.
		this.blankSeq = new Elements(rowCount);
		this.notSeq = notSeq;
	}

}
