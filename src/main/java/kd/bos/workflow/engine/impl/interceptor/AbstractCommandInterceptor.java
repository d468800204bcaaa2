/*
 * Stores the link to the next interceptor in a chain and leaves execution to subclasses; next
 * stays null until setNext is called.
 */
package kd.bos.workflow.engine.impl.interceptor;

public abstract class AbstractCommandInterceptor implements CommandInterceptor {

	protected CommandInterceptor next;

	@Override
	public CommandInterceptor getNext() {
		return next;
	}

	@Override
	public void setNext(CommandInterceptor next) {
		this.next = next;
	}
}
