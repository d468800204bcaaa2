/*
 * Checks a delegation rule between an assignor and a trustee against active rules stored under
 * wf_delegatesetting. It throws a KDBizException when the rule would create a mutual delegation or
 * a delegation ring. It runs either as a workflow command through execute, which loads the rule by
 * id through the command context's entity manager, or through validate on a form object. In
 * validate a null manager makes every lookup go through QueryServiceHelper instead. Both paths
 * resolve display names for the error messages first, then run the mutual check, then the ring
 * check, stopping at the first failure.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntityManager;
import kd.bos.workflow.exception.WFErrorCode;

public class ValidateDelegateSettingCmd implements Command<Void>,Serializable {

	private static final long serialVersionUID = -4292608078750456392L;

	/**
	 * Id of the rule being checked; the mutual-delegation query excludes it so a saved rule is not
	 * compared with itself. validate reads this field too, so there it is null when the object
	 * came from the no-argument constructor.
	 */
	private Long curDelegateId;

	/**
	 * Either user id may be empty on construction; execute then overwrites both with the stored
	 * rule's values, so the object keeps them after its first run.
	 */
	private Long assignorId;

	private Long trusteeId;

	/**
	 * Keys of the map built by getAssignorAndTrusteeName, read back by both execute and validate.
	 */
	private static final String ASSIGNORNAME = "assignorName";

	private static final String TRUSTEENAME = "trusteeName";

	public ValidateDelegateSettingCmd(Long curDelegateId, Long assignorId, Long trusteeId){
		this.assignorId = assignorId;
		this.trusteeId = trusteeId;
		this.curDelegateId = curDelegateId;
	}
	public ValidateDelegateSettingCmd(){}

	/**
	 * Always returns null; the outcome is carried only by whether a KDBizException is thrown.
	 */
	@Override
	public Void execute(CommandContext commandContext) {
		//未传入委托人/被委托人时，需从该条委托规则中取出对应的值作为校验使用
		if (WfUtils.isEmpty(assignorId) || WfUtils.isEmpty(trusteeId)) {
			//通过传进来的delegateId来找到该条委托规则，再从该委托规则中取assignor、trustee的值。
			DelegateSettingEntity delegateSetting = commandContext.getDelegateSettingEntityManager().findById(curDelegateId);
			// If no rule has that id, the ids stay as passed, possibly empty.
			if (delegateSetting != null) {
				assignorId = delegateSetting.getAssignorId();
				trusteeId = delegateSetting.getTrusteeId();
			}
		}

		// 1.互为委托
		Map<String, String> assignorAndTrusteeName = getAssignorAndTrusteeName(assignorId, trusteeId);
		String assignorName = assignorAndTrusteeName.get(ASSIGNORNAME);
		String trusteeName = assignorAndTrusteeName.get(TRUSTEENAME);

		DelegateSettingEntityManager deleSetEntiManager = commandContext.getDelegateSettingEntityManager();
		// The rule is looked up again here; when it does not exist, both checks return false and
		// the command passes.
		DelegateSettingEntity delegateSetting = deleSetEntiManager.findById(curDelegateId);
		if(isMutualDelegateCmd(deleSetEntiManager,curDelegateId, assignorId, trusteeId,delegateSetting)){
			throw new KDBizException(WFErrorCode.existsMutualDelegateError(assignorName, trusteeName));
		}

		// 2.委托成环
        if(isPrincipalRing(deleSetEntiManager,assignorId, trusteeId,delegateSetting)){
            throw new KDBizException(WFErrorCode.existsDelegateRingError(assignorName, trusteeName));
        }

		return null;
	}

	public void validate(DynamicObject dynamicObject, Long assignorId, Long trusteeId){
		Map<String, String> assignorAndTrusteeName = getAssignorAndTrusteeName(assignorId, trusteeId);
		String assignorName = assignorAndTrusteeName.get(ASSIGNORNAME);
		String trusteeName = assignorAndTrusteeName.get(TRUSTEENAME);

		DelegateSettingEntity delegateSettingEntity = new DelegateSettingEntityImpl(dynamicObject);

		// A null manager makes both checks query wf_delegatesetting directly, while the rule's own
		// period comes from dynamicObject.
		if(isMutualDelegateCmd(null,curDelegateId, assignorId, trusteeId,delegateSettingEntity)){
			throw new KDBizException(WFErrorCode.existsMutualDelegateError(assignorName, trusteeName));
		}
		if(isPrincipalRing(null,assignorId, trusteeId,delegateSettingEntity)){
			throw new KDBizException(WFErrorCode.existsDelegateRingError(assignorName, trusteeName));
		}
	}

    /**
     * 互为授权校验
     * @param deleSetEntiManager
     * @param curDelegateId 本条委托授权的id
     * @param assignorId 本条授权里的委托人ID
     * @param trusteeId 本条授权里的被委托人ID
     * @param delegateSetting 授权记录对象
     * @return 是否存在互为委托
     */
	private boolean isMutualDelegateCmd(DelegateSettingEntityManager deleSetEntiManager,Long curDelegateId, Long assignorId, Long trusteeId,DelegateSettingEntity delegateSetting) {
		// A missing rule, or one whose end time is already past, cannot conflict, so the method
		// returns false before any query; the start and end dates must both be set, since getTime
		// is called on them.
		if(delegateSetting == null){
			return false;
		}
		Date startTime = delegateSetting.getStartTime();
		Date endTime = delegateSetting.getEndTime();

		long startTimeTimestamp = startTime.getTime();
		long endTimeTimestamp = endTime.getTime();
		Date currentDate = WfUtils.now();
		long currentDateTimestamp = currentDate.getTime();

		// 已过期的委托无需校验
		if(endTimeTimestamp < currentDateTimestamp ){
			return false;
		}
		// Matches the reverse rule: another rule with status '1' whose assignor is this trustee
		// and whose trustee is this assignor, and which ends after now.
		QFilter filter1 = new QFilter("id", "!=", curDelegateId);
		QFilter filter2 = new QFilter("status", "=", Character.valueOf('1'));
		QFilter filter3 = new QFilter("assignorid", "=", trusteeId);
		QFilter filter4 = new QFilter("trusteeid", "=", assignorId);
		QFilter filter5 = new QFilter("endtime", ">", currentDate);
		QFilter[] filters = {filter1, filter2, filter3, filter4, filter5};

		List<DelegateSettingEntity> targetDelegateSettings = new ArrayList<>();

		// The manager path and the direct query select the same two fields, because only start and
		// end time are needed for the overlap test.
		if(deleSetEntiManager != null){
			targetDelegateSettings = deleSetEntiManager.findByQueryFilters(filters, "starttime,endtime", null);
		}else{
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("wf_delegatesetting", "starttime,endtime", filters);
			if(dynamicObjects != null && dynamicObjects.size()>0){
				for(DynamicObject dynamic : dynamicObjects){
					targetDelegateSettings.add(new DelegateSettingEntityImpl(dynamic));
				}
			}
		}



		if (targetDelegateSettings == null || targetDelegateSettings.isEmpty()) {
			return false;
		}
		List<DelegateSettingEntity> resultList = new ArrayList<>(targetDelegateSettings.size());
		for (DelegateSettingEntity targetDelegateSetting : targetDelegateSettings) {
			// Periods are compared in milliseconds. Example: this rule runs 1 to 10 and a reverse
			// rule runs 5 to 15; they are not disjoint, the first overlap branch fails (5 > 1),
			// the second fails (15 > 10), and the third holds because 5 < 10 < 15, so a mutual
			// delegation is reported.
			long targetStarttime = targetDelegateSetting.getStartTime().getTime();
			long targetEndtime = targetDelegateSetting.getEndTime().getTime();

			// 情况1 ： 不相交
			if(targetEndtime < startTimeTimestamp || endTimeTimestamp < targetStarttime){
				// The disjoint test uses strict comparisons, so periods that only touch at one
				// instant are not skipped here.
				continue;
			}
			// 情况2 ： 相交
			// 情况2 ： 相交,比较开始时间
			else if(targetStarttime <= startTimeTimestamp && startTimeTimestamp < targetEndtime){
				// One overlapping reverse rule is enough, so each matching branch stops the loop
				// at the first hit.
				resultList.add(targetDelegateSetting);
				break;
			}else if(startTimeTimestamp < targetStarttime && targetStarttime < targetEndtime && targetEndtime <= endTimeTimestamp){
				resultList.add(targetDelegateSetting);
				break;
			}else if(targetStarttime < endTimeTimestamp && endTimeTimestamp <targetEndtime){
				resultList.add(targetDelegateSetting);
				break;
			}else if(targetStarttime < startTimeTimestamp &&  startTimeTimestamp < endTimeTimestamp && endTimeTimestamp <targetEndtime){
				resultList.add(targetDelegateSetting);
				break;
			}
		}

		// resultList holds at most one entry; whether it is empty is the answer.
		if (resultList.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Looks up both users' names in one call, takes the first comma-separated name as the
	 * assignor's and the second as the trustee's. When no names come back the map stays empty, so
	 * callers get null for both keys; a missing second name gives an empty string.
	 */
	private static Map<String, String> getAssignorAndTrusteeName(Long assignorId, Long trusteeId) {
		Map<String, String> assignorAndTrustee = new HashMap<>(2);
		List<Long> userIds = new ArrayList<>(2);
		userIds.add(assignorId);
		userIds.add(trusteeId);
		String usersName = WfUtils.getUsersName(userIds);
		if (!WfUtils.isEmpty(usersName)) {
			String[] names = usersName.split(",");
			String assignor = "";
			String trustee = "";
			if (names.length > 0) {
				assignor = names[0];
			}
			if (names.length > 1) {
				trustee = names[1];
			}
			assignorAndTrustee.put(ASSIGNORNAME, assignor);
			assignorAndTrustee.put(TRUSTEENAME, trustee);
		}
		return assignorAndTrustee;
	}

    /**
     * 如果形成委托环，则必然存在委托人是被委托人的前序授权人
     */
    private Boolean isPrincipalRing(DelegateSettingEntityManager deleSetEntiManager,Long origAssignorId, Long origTrusteeId,DelegateSettingEntity delegateSetting){
		// Walks backwards from the new assignor: it starts from rules whose trustee is the new
		// assignor and follows their assignors until it reaches the new trustee. Example: new rule
		// A to B with stored rules C to A and B to C; the rule C to A adds C, the search from C
		// finds B to C, and B is the new trustee, so the path A, C, B is recorded as the ring B to
		// C to A to B.
		if(delegateSetting == null){
			return false;
		}
        Boolean isDelegateRing = Boolean.FALSE;
        // 根据被委托人（trustee）查找到所有的委托人
        List<DelegateSettingEntity> delegateEntities = getDelegateSettingEntitysByAssignorId(deleSetEntiManager,origAssignorId);
        // 从下开始推，看新增的委托规则中的被委托人是否已经存在于链中，如果存在就代表有问题。
        List<DelegationPath> delegationPaths = new ArrayList<>();
        Date startTime = delegateSetting.getStartTime();
        Date endTime = delegateSetting.getEndTime();


        if(delegateEntities != null && delegateEntities.size()> 0){
            for(DelegateSettingEntity delegateEntity : delegateEntities){
                // Each path starts from the new assignor and the new rule's period, then passes
                // the predecessor rule's start and end to the path's setters, so one time window
                // is carried along the chain.
                DelegationPath delegationPath = new DelegationPath(origAssignorId,startTime,endTime);
                delegationPath.addPreAssignorIdsForOne(delegateEntity.getAssignorId());
                //set起始委托日期，结束委托日期
                delegationPath.setMaxStartTime(delegateEntity.getStartTime());
                delegationPath.setMinEndTime(delegateEntity.getEndTime());
                findAllCircularDelegationPaths(delegationPaths,delegationPath,deleSetEntiManager,delegateEntity.getAssignorId(),origTrusteeId);
            }
        }
        Date currentDate = WfUtils.now();
        if(delegationPaths != null && delegationPaths.size() >0 ){
            for(DelegationPath delegationPath :delegationPaths){
                Date maxStartTime = delegationPath.getMaxStartTime();
                Date minEndTime = delegationPath.getMinEndTime();
                // A recorded chain counts as a ring only when its max start is before its min end
                // and that end is not already past; chains whose periods never overlap, or whose
                // window has ended, are ignored.
                if(maxStartTime != null && minEndTime != null && currentDate != null
                   && maxStartTime.before(minEndTime)
                   && !currentDate.after(minEndTime)){
                    isDelegateRing = Boolean.TRUE;
                    break;
                }
            }
        }
        return isDelegateRing;

    }

    /**
     * Selects rules with status '1' that end after now and whose trustee is userId, i.e. the rules
     * that delegate to that user, with only assignor and period fields. A null manager sends the
     * query straight to wf_delegatesetting.
     */
    private List<DelegateSettingEntity> getDelegateSettingEntitysByAssignorId(DelegateSettingEntityManager deleSetEntiManager,Long userId){
        Date currentDate = WfUtils.now();
        QFilter filter1 = new QFilter("status", "=", Character.valueOf('1'));
        QFilter filter2 = new QFilter("trusteeid", "=", userId);
        QFilter filter3 = new QFilter("endtime", ">", currentDate);
        QFilter[] filters = {filter1, filter2, filter3};
        String selectFileds = "assignorid,starttime,endtime";

        List<DelegateSettingEntity> delegateSettingEntitys = new ArrayList<>();
		if(deleSetEntiManager != null){
			delegateSettingEntitys = deleSetEntiManager.findByQueryFilters(filters, selectFileds, null);
		}else{
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("wf_delegatesetting", selectFileds, filters);
			if(dynamicObjects != null && dynamicObjects.size()>0){
				for(DynamicObject dynamic : dynamicObjects){
					delegateSettingEntitys.add(new DelegateSettingEntityImpl(dynamic));
				}
			}
		}


        return delegateSettingEntitys;
    }
    /**
     * 递归取得要判断成环的候选“线”
     */
    private void findAllCircularDelegationPaths(List<DelegationPath> delegationPaths,DelegationPath delegationPath,DelegateSettingEntityManager deleSetEntiManager,Long assignorId,Long origTrusteeId){
        // 池中元素加长、递归查询
        List<DelegateSettingEntity> delegateEntities = getDelegateSettingEntitysByAssignorId(deleSetEntiManager,assignorId);
        // Each recursion level issues one query per user reached, so the work grows with the
        // length and branching of delegation chains.
        if(delegateEntities != null && delegateEntities.size() > 0){
            for(DelegateSettingEntity delegateEntity : delegateEntities){
                // A user already on this path closes a loop that does not pass the new trustee.
                if(delegationPath.getPreAssignorIds().contains(delegateEntity.getAssignorId())){
                    continue;
                }
                // A new DelegationPath is built for each branch from the current ids and window,
                // then extended with this rule's assignor and period.
                DelegationPath delegationPathNew = new DelegationPath(delegationPath.getPreAssignorIds(),delegationPath.getMaxStartTime(),delegationPath.getMinEndTime());
                delegationPathNew.addPreAssignorIdsForOne(delegateEntity.getAssignorId());
                //set起始委托日期，结束委托日期
                delegationPathNew.setMaxStartTime(delegateEntity.getStartTime());
                delegationPathNew.setMinEndTime(delegateEntity.getEndTime());
                // 如果本次做出的委托规则中被委托人是上一级委托人，则表示是有问题的
                if(delegationPathNew.getPreAssignorIds().contains(origTrusteeId)){
                    delegationPaths.add(delegationPathNew);
                } else {
                    findAllCircularDelegationPaths(delegationPaths,delegationPathNew,deleSetEntiManager,delegateEntity.getAssignorId(),origTrusteeId);
                }

            }
        }
    }
}
