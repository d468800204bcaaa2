/*
 * Caches relation parsers by name: two built-in parsers are registered up front, and any other
 * name is tried as a class to load.
 */
package kd.bos.workflow.engine.impl.calculator.participant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 关系服务的本地解析器：按服务名（解析器类名或完整类名）找到本地实现，找不到时由远程服务解析
 */
public class ParticipantServiceFactory {

	private static final ParticipantServiceFactory INSTANCE = new ParticipantServiceFactory();

	private final Map<String, IRelationParser> parsers = new ConcurrentHashMap<>();

	private ParticipantServiceFactory() {
		register(new AdminOrgRelationParser());
		register(new PositionRelationParser());
	}

	public static ParticipantServiceFactory getInstance() {
		return INSTANCE;
	}

	private void register(IRelationParser parser) {
		// Each parser is stored under both its simple and its full class name, so either form
		// finds it.
		parsers.put(parser.getClass().getSimpleName(), parser);
		parsers.put(parser.getClass().getName(), parser);
	}

	/**
	 * 本地解析器；没有本地实现时返回空，调用方改走远程服务
	 */
	public IRelationParser getRelationParser(String serviceName) {
		if (serviceName == null) {
			return null;
		}
		// A class that loads, implements IRelationParser and has a no-argument constructor is
		// built and cached. Any failure returns null, which computeIfAbsent does not store, so
		// that name is tried again on every call.
		return parsers.computeIfAbsent(serviceName.trim(), name -> {
			try {
				Class<?> clazz = Class.forName(name);
				return IRelationParser.class.isAssignableFrom(clazz) ? (IRelationParser) clazz.getDeclaredConstructor().newInstance() : null;
			} catch (ReflectiveOperationException | LinkageError e) {
				return null;
			}
		});
	}
}
