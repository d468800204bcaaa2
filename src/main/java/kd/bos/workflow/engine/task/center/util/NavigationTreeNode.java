/*
 * Defines the task-center navigation menu categories. Each constant is paired with a lowercase
 * string number, which getNumber returns.
 */
package kd.bos.workflow.engine.task.center.util;

/**
 * 任务中心导航树的节点
 */
public class NavigationTreeNode {

	/**
	 * 导航菜单的类别
	 */
	public enum NavigationMenuCategory {
		GENERAL("general"), CUSTOM("custom"), DELEGATE("delegate"), TRANSFER("transfer"), MESSAGE("message");

		private final String number;

		NavigationMenuCategory(String number) {
			this.number = number;
		}

		public String getNumber() {
			return number;
		}
	}
}
