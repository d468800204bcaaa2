/*
 * Contract for one nested log item: a queue that mixes text lines held as StringBuilder with child
 * items, plus a nesting level.
 */
package kd.bos.workflow.engine.impl.log;

import java.util.LinkedList;

/**
 * 解析日志中的一项：按层级嵌套的日志块，队列中是文本行（StringBuilder）或子块
 */
public interface ILogItem {

	void addData(String data);

	void addDataNewLine(String data);

	void addQueueFirst(StringBuilder data);

	void addQueueLast(ILogItem child);

	LinkedList<Object> getQueue();

	int getLevel();

	void setLevel(int level);
}
