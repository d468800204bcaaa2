/*
 * Holds the string names given to validator sets when ValidatorSetFactory constructs them,
 * gathered in one final, non-instantiable holder. Each value is a lowercase, hyphenated label
 * starting with "activiti-".
 */
package kd.bos.workflow.validation.validator;

public final class ValidatorSetNames {
	  /**
	   * Names the executable-process set, alongside the validation set names below.
	   */
	  public static final String ACTIVITI_EXECUTABLE_PROCESS = "activiti-executable-process";
	  public static final String ACTIVITI_VALIDATE_PROCESS = "activiti-validate-process";
	  public static final String ACTIVITI_VALIDATE_USERTASK = "activiti-validate-usertask";//ユーザタスク
	  public static final String ACTIVITI_VALIDATE_AUTOTASK = "activiti-validate-autotask";//自動タスク
	  public static final String ACTIVITI_VALIDATE_BROADCASTTASK = "activiti-validate-broadcasttask";//放送タスク
	  /**
	   * Shares its comment with the auto-task name above but has its own distinct value, so the
	   * two sets stay separately named.
	   */
	  public static final String ACTIVITI_VALIDATE_AUTOMICROSERVICETASK = "activiti-validate-automicroservicetask";//自動タスク
	  public static final String ACTIVITI_VALIDATE_RPATASK = "activiti-validate-rpatask";//RPAタスク
	  /**
	   * Used by createNotifyTaskValidatorSet.
	   */
	  public static final String ACTIVITI_VALIDATE_NOTIFYTASK = "activiti-validate-notifytask";
	  public static final String ACTIVITI_VALIDATE_AUDITTASK = "activiti-validate-audittask";//監査タスク
	  public static final String ACTIVITI_VALIDATE_SSCAPPROVETASK = "activiti-validate-sscapprovetask";
	  public static final String ACTIVITI_VALIDATE_SSCIMAGEUPLOAD = "activiti-validate-sscimageupload";
	  public static final String ACTIVITI_VALIDATE_WAITTASK = "activiti-validate-waittask";
	  public static final String ACTIVITI_VALIDATE_DATA = "activiti-validate-data";
	  /**
	   * createStartSignalEventValidatorSet and createSequenceFlowValidatorSet both pass this name,
	   * so changing it relabels both sets.
	   */
	  public static final String ACTIVITI_VALIDATE_STARTSIGNALEVENT = "activiti-validate-startsignalevent";
	  public static final String ACTIVITI_VALIDATE_SEQUENCEFLOW = "activiti-validate-sequenceflow";
      /**
       * createEndNoneEventValidatorSet and createBoundaryErrorEventValidatorSet both pass this
       * name, so a change here affects both.
       */
      public static final String ACTIVITI_VALIDATE_ENDNONEEVENT = "activiti-validate-endnoneevent";
      public static final String ACTIVITI_VALIDATE_CALLACTIVITY = "activiti-validate-callactivity";
      public static final String ACTIVITI_VALIDATE_BASIC = "activiti-validate-basic";
      public static final String ACTIVITI_VALIDATE_BILLTASK = "activiti-validate-billtask";
      public static final String ACTIVITI_VALIDATE_INCLUSIVEGATEWAY = "activiti-validate-inclusivegateway";
      
  
	  /**
	   * The private constructor, together with the final class modifier, keeps the class from
	   * being instantiated or subclassed, leaving it a pure constant holder.
	   */
	  private ValidatorSetNames() {
	  }
  

	 
}
