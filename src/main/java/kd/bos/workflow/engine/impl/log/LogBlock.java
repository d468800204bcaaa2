/*
 * Keeps an ordered queue of text lines and child items plus a level; addData extends the current
 * last line while addDataNewLine always starts a new one.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.LinkedList;

/**
 * 日志块：一组有层级的日志行与子块
 */
public class LogBlock implements ILogItem {

	private final LinkedList<Object> queue = new LinkedList<>();
	private int level;

	/**
	 * 接在当前最后一行后面
	 */
	@Override
	public void addData(String data) {
		if (data == null) {
			return;
		}
		// Text is appended only when the tail is already a line; on an empty queue, or right after
		// a child item, a new line starts, so text never merges across a child.
		if (!queue.isEmpty() && queue.getLast() instanceof StringBuilder) {
			((StringBuilder) queue.getLast()).append(data);
		} else {
			queue.add(new StringBuilder(data));
		}
	}

	/**
	 * 另起一行
	 */
	@Override
	public void addDataNewLine(String data) {
		if (data != null) {
			queue.add(new StringBuilder(data));
		}
	}

	@Override
	public void addQueueFirst(StringBuilder data) {
		queue.addFirst(data);
	}

	@Override
	public void addQueueLast(ILogItem child) {
		queue.add(child);
	}

	@Override
	public LinkedList<Object> getQueue() {
		// Returns the field itself, so any change a caller makes to the list changes this block.
		return queue;
	}

	@Override
	public int getLevel() {
		return level;
	}

	@Override
	public void setLevel(int level) {
		this.level = level;
	}
}
