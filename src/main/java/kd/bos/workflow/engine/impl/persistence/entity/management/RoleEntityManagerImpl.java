/*
 * Manages the workflow role records of the "wf_role" entity: it creates role entities, defines the
 * fields loaded for them, and answers membership and lookup questions. The membership checks load
 * a role by id or number and reject roles that are missing or not enabled. They then expand each
 * role entry into users through getUsers. That method reads the entry's user directly, or, for
 * approval-position roles, asks the user service for the people under the entry's position.
 * findRoleByUserId collects roles that name the given users and, on request, roles that name
 * positions those users hold. findRoleByAutoBuild rebuilds a role with its entries from a flat
 * query, batch-loading the referenced records.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.RoleEntityByNameMatcher;

public class RoleEntityManagerImpl extends AbstractEntityManager<RoleEntity> implements RoleEntityManager {

	/**
	 * Passed to getList together with the role name when findRoleByName looks roles up.
	 */
	protected CachedEntityMatcher<RoleEntity> roleEntityByFiltersMatcher = new RoleEntityByNameMatcher();

	private static final String ID = "id";
	/**
	 * Serves both as the role type value that marks position-based roles and as the entry field
	 * key holding that position.
	 */
	private static final String APPROVALPOSITION = "approvalposition";
	/**
	 * Serves both as the default role type and as the entry field key holding a directly assigned
	 * user.
	 */
	private static final String USER = "user";

	public RoleEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public RoleEntity create() {
		return new RoleEntityImpl();
	}

	@Override
	public RoleEntity create(DynamicObject dynamicObject) {
		return new RoleEntityImpl(dynamicObject);
	}

	@Override
	public Class<? extends RoleEntity> getManagedEntityClass() {
		return RoleEntityImpl.class;
	}

	/**
	 * Header fields come bare and entry fields carry the "roleentry." prefix, so a single query
	 * loads a role together with its entry rows. isUserBelongToRole by number uses this list to
	 * build its query.
	 */
	@Override
	public String getSelectFields() {
		StringBuilder sb = new StringBuilder();
		sb.append("id, number, name, orgUnit, usecount, enable, manager, description, roledimension, modifydate, modifier, createdate, creater, roletype, ");
		sb.append("roleentry.org, roleentry.user, roleentry.alternatetype, roleentry.alternateuser,roleentry.userposition,roleentry.functiontype, roleentry.approvalposition, roleentry.includadminsub, ");
		sb.append("roleentry.param, roleentry.dimension1, roleentry.dimension2, roleentry.dimension3, roleentry.dimension4, ");
		sb.append("roleentry.numberdimension1, roleentry.numberdimension2, roleentry.numberdimension3, roleentry.numberdimension4");
		return sb.toString();
	}

	@Override
	public String getEntityName() {
		return "wf_role";
	}

	@Override
	public boolean isUserBelongToRole(Long userId, Long roleId) {
		RoleEntity roleEntity = findById(roleId);
		return isUserBelongToRole(userId, roleEntity);
	}

	@Override
	public boolean isUsersBelongToRole(List<Long> userIds, Long roleId) {
		RoleEntity roleEntity = findById(roleId);
		return isUsersBelongToRole(userIds, roleEntity);
	}

	@Override
	public boolean isUserBelongToRole(Long userId, String roleNumber) {
		// A null or empty user id or role number returns false before any query is run.
		if (WfUtils.isEmpty(userId) || WfUtils.isEmptyString(roleNumber)) {
			return false;
		}

		EntityQueryBuilder<RoleEntity> queryBuilder = new EntityQueryBuilder<RoleEntity>(getEntityName(),
				getSelectFields());

		queryBuilder.addFilter("number", roleNumber);
		RoleEntity roleEntity = findOneByCondition(queryBuilder);

		return isUserBelongToRole(userId, roleEntity);
	}

	/**
	 * A role counts only when its enable value is exactly "1". The scan returns on the first
	 * matching user. For position roles, each entry it reaches costs one user-service call.
	 */
	private boolean isUserBelongToRole(Long userId, RoleEntity roleEntity) {
		if (roleEntity == null || !"1".equals(roleEntity.getEnable())) {
			return false;
		}
		DynamicObjectCollection col = roleEntity.getRoleEntry();
		String roleType = roleEntity.getRoleType();
		for (DynamicObject obj : col) {
			Set<DynamicObject> users = getUsers(roleType, obj);
			for (DynamicObject user : users) {
				if (userId.equals(user.getLong("id"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Unlike the single-user check, this gathers the users of all entries before testing. For
	 * example, role users {1, 2, 3} with userIds [1, 3] give true, while [1, 4] gives false.
	 * Duplicates in userIds make no difference.
	 */
	private boolean isUsersBelongToRole(List<Long> userIds, RoleEntity roleEntity) {
		if (Objects.isNull(roleEntity) || !"1".equals(roleEntity.getEnable())) {
			// Auto-unboxed to the primitive false.
			return Boolean.FALSE;
		}
		Set<Long> roleUserIds = Sets.newHashSetWithExpectedSize(16);
		roleEntity.getRoleEntry().forEach(
				c -> getUsers(roleEntity.getRoleType(), c).forEach(u -> roleUserIds.add(u.getLong(ID))));
		return roleUserIds.containsAll(userIds);
	}

	@Override
	public List<RoleEntity> findRoleByName(String roleName) {
		QFilter[] filters = new QFilter[] { new QFilter("name", "=", roleName) };
		EntityQueryBuilder<RoleEntity> eb = createQueryBuilder();
		eb.addFilters(filters);
		return getList(eb, roleEntityByFiltersMatcher, roleName, true);
	}

	/**
	 * Any role type other than "approvalposition", including null, is treated as a user role. A
	 * null user or position in the entry gives an empty set.
	 */
	private Set<DynamicObject> getUsers(String roleType, DynamicObject roleEntry) {
		Set<DynamicObject> users = new HashSet<>(1);
		// 获取负责人
		if (APPROVALPOSITION.equals(roleType)) {
			DynamicObject position = roleEntry.getDynamicObject(APPROVALPOSITION);
			// The single position id is wrapped in a set for getPeopleUnderPosition. The people
			// sets of every position in the returned map are then merged into the result.
			Optional.ofNullable(position).ifPresent(p -> {
				Set<Long> ids = new HashSet<>();
				ids.add(p.getLong(ID));
				Map<Long, Set<DynamicObject>> peopleUnderPosition = UserServiceHelper.getPeopleUnderPosition(ids);
				peopleUnderPosition.values().forEach(users::addAll);
			});

		} else {
			DynamicObject user = roleEntry.getDynamicObject(USER);
			Optional.ofNullable(user).ifPresent(users::add);
		}
		return users;
	}

	@Override
	public List<RoleEntity> findRoleByUserId(List<Long> userIds, Boolean includePositionRole) {
		List<RoleEntity> roles = new ArrayList<>();
		// An empty or null id list returns an empty list and skips both queries.
		if (WfUtils.isEmptyForCollection(userIds)) {
			return roles;
		}
		// 查询指定人员角色
		QFilter uidFilter = new QFilter("roleentry.user", "in", userIds);
		List<RoleEntity> userRoles = findByQueryFilters(new QFilter[] { uidFilter });
		if (WfUtils.isNotEmptyForCollection(userRoles)) {
			roles.addAll(userRoles);
		}
		// When position roles are not wanted, only the roles that name the users directly are
		// returned.
		if (!includePositionRole) {
			return roles;
		}
		// 查询职位角色
		DynamicObjectCollection positions = QueryServiceHelper.query("bos_userposition", "post",
				new QFilter[] { new QFilter("user", "in", userIds) });
		// These rows hold the "post" value of every bos_userposition record whose user is among
		// userIds. With no such rows, only the direct roles are returned.
		if (positions == null || positions.isEmpty()) {
			return roles;
		}
		List<Long> positionIds = new ArrayList<>(positions.size());
		// Rows with an empty post are skipped, so the later "in" filter receives only real
		// position ids.
		positions.stream().filter(p -> WfUtils.isNotEmpty(p.getLong("post")))
				.forEach(p -> positionIds.add(p.getLong("post")));
		if (WfUtils.isEmptyForCollection(positionIds)) {
			return roles;
		}
		List<RoleEntity> positionRoles = findByQueryFilters(
				new QFilter[] { new QFilter("roleentry.approvalposition", "in", positionIds.toArray()) });
		if (WfUtils.isNotEmptyForCollection(positionRoles)) {
			roles.addAll(positionRoles);
		}
		return roles;
	}

	@Override
	public DynamicObject findRoleByAutoBuild(Long roleId) {
		DynamicObjectCollection collections = QueryServiceHelper.query(getEntityName(),
				"id, number, name, orgUnit, roledimension, enable, roletype, "
						+ "roleentry.user, roleentry.org, roleentry.alternatetype, roleentry.alternateuser,"
						+ "roleentry.userposition,roleentry.functiontype, roleentry.approvalposition, roleentry.includadminsub, roleentry.param, "
						+ "roleentry.dimension1,roleentry.numberdimension1,roleentry.mulilangdimension1,"
						+ "roleentry.dimension2,roleentry.numberdimension2,roleentry.mulilangdimension2,"
						+ "roleentry.dimension3,roleentry.numberdimension3,roleentry.mulilangdimension3,"
						+ "roleentry.dimension4,roleentry.numberdimension4,roleentry.mulilangdimension4,"
						+ "roleentry.dimension1_tag,roleentry.dimension2_tag,roleentry.dimension3_tag,roleentry.dimension4_tag,"
						+ "roleentry.numberdimension1_tag,roleentry.numberdimension2_tag,roleentry.numberdimension3_tag,roleentry.numberdimension4_tag",
				new QFilter[] { new QFilter("id", "=", roleId) });
		if (WfUtils.isEmptyForCollection(collections)) {
			return null;
		}
		// The role type is taken from the first row and falls back to USER when empty. It decides
		// both which entry field is read and which entity is loaded.
		String roleType = WfUtils.isNotEmpty(collections.get(0).getString("roletype"))
				? collections.get(0).getString("roletype")
				: USER;
		// The first pass gathers the distinct referenced ids. This way each kind of reference is
		// loaded in one batch instead of once per entry.
		Set<Long> basicDataIds = new HashSet<>(collections.size()), userPositionIds = new HashSet<>(collections.size());
		collections.forEach(role1 -> {
			Long tempBasicDataId;
			if (USER.equals(roleType)) {
				role1.getLong("roleentry.user");
				tempBasicDataId = role1.getLong("roleentry.user");
			} else {
				tempBasicDataId = role1.getLong("roleentry.approvalposition");
			}
			if (WfUtils.isNotEmpty(tempBasicDataId)) {
				basicDataIds.add(tempBasicDataId);
			}
			if (WfUtils.isNotEmpty(role1.getLong("roleentry.userposition"))) {
				userPositionIds.add(role1.getLong("roleentry.userposition"));
			}
		});
		Map<Object, DynamicObject> basicDatas = new HashMap<>(collections.size());
		if (WfUtils.isNotEmptyForCollection(basicDataIds)) {
			// User roles resolve against bos_user, and position roles resolve against
			// bos_position. Only id, name and enable are loaded.
			String entityNumber = USER.equals(roleType) ? "bos_user" : "bos_position";
			basicDatas.putAll(BusinessDataServiceHelper.loadFromCache(entityNumber, "id, name, enable",
					new QFilter[] { new QFilter("id", "in", basicDataIds) }));
		}
		Map<Object, DynamicObject> userPositions = new HashMap<>(collections.size());
		if (WfUtils.isNotEmptyForCollection(userPositionIds)) {
			// The user-position records are loaded with only their org and position fields.
			userPositions.putAll(BusinessDataServiceHelper.loadFromCache("bos_userposition", "org, position",
					new QFilter[] { new QFilter("id", "in", userPositionIds) }));
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getEntityName());
		DynamicObject role = new DynamicObject(dataEntityType);
		// The entry type comes from the metadata of the new role's "roleentry" collection, so
		// every built entry matches that schema.
		DynamicObjectType roleentryType = role.getDynamicObjectCollection("roleentry").getDynamicObjectType();
		// The header fields are copied only from the first row, since every row repeats them.
		DynamicObject first = collections.get(0);
		role.set("number", first.getString("number"));
		// An empty name becomes an empty LocaleString, not null.
		role.set("name", WfUtils.isNotEmpty(first.getString("name")) ? new LocaleString(first.getString("name"))
				: new LocaleString());
		role.set("orgUnit", first.getLong("orgUnit"));
		role.set("roledimension", first.getString("roledimension"));
		role.set("roletype", roleType);
		role.set("enable", first.getString("enable"));
		// The collection is created with the role as its parent. It is filled by the second pass
		// and then set on the role.
		DynamicObjectCollection roleEntrys = new DynamicObjectCollection(roleentryType, role);
		collections.forEach(c -> {
			// Each query row becomes one entry. References missing from the batch maps end up as
			// null on the entry.
			DynamicObject roleEntry = new DynamicObject(roleentryType);
			if (USER.equals(roleType)) {
				roleEntry.set("user", basicDatas.get(c.get("roleentry.user")));
			} else {
				roleEntry.set("approvalposition", basicDatas.get(c.get("roleentry.approvalposition")));
			}
			roleEntry.set("alternatetype", c.getString("roleentry.alternatetype"));
			roleEntry.set("alternateuser", c.getLong("roleentry.alternateuser"));
			roleEntry.set("org", c.getLong("roleentry.org"));
			roleEntry.set("functiontype", c.getString("roleentry.functiontype"));
			roleEntry.set("includadminsub", c.getBoolean("roleentry.includadminsub"));
			roleEntry.set("param", c.getString("roleentry.param"));
			roleEntry.set("userposition", userPositions.get(c.getLong("roleentry.userposition")));
			roleEntry.set("dimension1", c.getString("roleentry.dimension1"));
			roleEntry.set("dimension1_tag", c.getString("roleentry.dimension1_tag"));

			roleEntry.set("numberdimension1", c.getString("roleentry.numberdimension1"));
			roleEntry.set("numberdimension1_tag", c.getString("roleentry.numberdimension1_tag"));

			// Multilingual dimension values are wrapped in a LocaleString. An empty value gives an
			// empty LocaleString, the same as the role name.
			roleEntry.set("mulilangdimension1",
					WfUtils.isNotEmpty(c.getString("roleentry.mulilangdimension1"))
							? new LocaleString(c.getString("roleentry.mulilangdimension1"))
							: new LocaleString());
			roleEntry.set("dimension2", c.getString("roleentry.dimension2"));
			roleEntry.set("dimension2_tag", c.getString("roleentry.dimension2_tag"));

			roleEntry.set("numberdimension2", c.getString("roleentry.numberdimension2"));
			roleEntry.set("numberdimension2_tag", c.getString("roleentry.numberdimension2_tag"));

			roleEntry.set("mulilangdimension2",
					WfUtils.isNotEmpty(c.getString("roleentry.mulilangdimension2"))
							? new LocaleString(c.getString("roleentry.mulilangdimension2"))
							: new LocaleString());
			roleEntry.set("dimension3", c.getString("roleentry.dimension3"));
			roleEntry.set("dimension3_tag", c.getString("roleentry.dimension3_tag"));

			roleEntry.set("numberdimension3", c.getString("roleentry.numberdimension3"));
			roleEntry.set("numberdimension3_tag", c.getString("roleentry.numberdimension3_tag"));

			roleEntry.set("mulilangdimension3",
					WfUtils.isNotEmpty(c.getString("roleentry.mulilangdimension3"))
							? new LocaleString(c.getString("roleentry.mulilangdimension3"))
							: new LocaleString());
			roleEntry.set("dimension4", c.getString("roleentry.dimension4"));
			roleEntry.set("dimension4_tag", c.getString("roleentry.dimension4_tag"));

			roleEntry.set("numberdimension4", c.getString("roleentry.numberdimension4"));
			roleEntry.set("numberdimension4_tag", c.getString("roleentry.numberdimension4_tag"));

			roleEntry.set("mulilangdimension4",
					WfUtils.isNotEmpty(c.getString("roleentry.mulilangdimension4"))
							? new LocaleString(c.getString("roleentry.mulilangdimension4"))
							: new LocaleString());
			roleEntrys.add(roleEntry);
		});
		// Replaces the role's entry collection with the rebuilt entries before the role is
		// returned.
		role.set("roleentry", roleEntrys);
		return role;
	}
}
