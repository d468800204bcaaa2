package kd.bos.workflow.engine.msg.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceImpl;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 协办人员的待办办理记录
 */

public class CoordinateRecordToDoCmd implements Command<Void>, Serializable
{
  private static final long serialVersionUID = 1L;

  private static Log logger = LogFactory.getLog(CoordinateRecordToDoCmd.class);

  private Long taskId;
  private List<Long> userIds;
  private boolean async = true;
  private boolean check;
  private static final String COORDINATEURL = "coordinateUrl";

  /**
   * Arguments are only stored here; they are validated when execute runs.
   */
  public CoordinateRecordToDoCmd(Long taskId, List<Long> userIds, boolean async, boolean check){
      this.taskId = taskId;
      this.userIds = userIds;
	  this.async = async;
	  this.check = check;
  }

  public Void execute(CommandContext commandContext) {
    // Throws before any message context is built or any task is queried.
    argumentsCheck();
    //消息上下文
    MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
    ToDoInfo model = new ToDoInfo();
    model.setTaskId(taskId);
    model.setUserIds(userIds);
    model.setState(ToDoInfo.State.DEAL);
    model.setCheck(check);
    //查询任务
    TaskEntity task  = commandContext.getTaskEntityManager().findById(taskId);
    //运行时
    if(task != null){
        // The notify type is a comma-separated channel list derived from the task's end type; the
        // sync loop below splits it.
        model.setNotifyType(MessageServiceUtil.getChangeNotifyType(task.getEndType()));
        model.setBillNo(task.getBillNo());
        model.getParams().put("isBizTask", task.isBizTask());
        // The coordinate link goes into the message context, not the model, and is built only for
        // runtime tasks.
        ctx.getParams().put(COORDINATEURL, MessageServiceUtil.buildDealToDoUrlForTaskEntity(task,null));//生成协办办理待办链接
        model.getParams().put("startname", SerializationUtils.toJsonString(task.getStartName()));
        model.getParams().put("entityname", SerializationUtils.toJsonString(task.getEntityName()));
        // A null subject becomes an empty string instead of being serialized.
        model.getParams().put("subject", task.getSubject() == null ? "" : SerializationUtils.toJsonString(task.getSubject()));
    }else{
        // A task missing from the runtime table is looked up in history, which has no link to
        // build.
        HistoricTaskInstanceEntity hisTask = Context.getCommandContext()
  		    .getHistoricTaskInstanceEntityManager().findById(taskId);
        if (hisTask != null) {
        	model.setNotifyType(MessageServiceUtil.getChangeNotifyType(hisTask.getEndType()));
        	model.setBillNo(hisTask.getBillNo());
            model.getParams().put("isBizTask", hisTask.isBizTask());
            model.getParams().put("startname", SerializationUtils.toJsonString(hisTask.getStartName()));
            model.getParams().put("entityname", SerializationUtils.toJsonString(hisTask.getEntityName()));
            model.getParams().put("subject", hisTask.getSubject() == null ? "" : SerializationUtils.toJsonString(hisTask.getSubject()));
        } else {
        	// With no task found, only the notify type is set; the bill number and params stay
        	// unset.
        	model.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("task"));
        }
    }
    if(async){
      MessageScheduleHelper.sendToDoAsync(ctx, model);
    } else if(WfUtils.isNotEmpty(model.getNotifyType())){
      // chas starts as a copy of all channels and ends holding the ones still to send
      // asynchronously.
      String[] todoChannels = model.getNotifyType().split(",");
      List<String> chas = new ArrayList<>(Arrays.asList(todoChannels));
      for(String channel:todoChannels){
        try{
          //检查是否支持待办通知
          if(!MessageScheduleHelper.canNotifyTodo(model, channel)){
            chas.remove(channel);
            continue;
          }
          MessageServiceImpl impl = (MessageServiceImpl)commandContext.getMessageService();
          AbstractMessageServiceHandler messageServiceHandler = impl.getService(channel);
          //检查是否已开启数据同步以及相关实现类是否配置正确
          if(WfUtils.isNotEmpty(channel) && MessageScheduleHelper.canSynch(channel, messageServiceHandler)){
            // The channel is removed before the call; if the call fails, the catch puts it back
            // into the leftover list so it is sent asynchronously with the other channels.
            chas.remove(channel);
            //同步待办
        	ctx.getParams().put("ciChannelNumber", channel);
            // The channel number is overwritten in the shared context on each iteration before the
            // handler is called.
            messageServiceHandler.deleteToDo(ctx, model);
            logger.debug(String.format("invoke synchronization successfully, taskId: %s, channel: %s", model.getTaskId(), channel));
          }
        }catch (Exception e) {
          //同步失败,异步再次发送待办
          if(!chas.contains(channel)){
            // The contains check keeps a channel from being listed twice.
            chas.add(channel);
          }
          logger.error(e.getMessage());
        }
      }
      // chas now holds the channels that failed and the ones where canSynch was false. Example:
      // channels "a,b,c", a not supported, b synced, c throws: chas is [c], so only c is sent
      // asynchronously.
      if(chas != null && chas.size() > 0){
        //异步发送剩余的通道消息
        String channelArray = MessageScheduleHelper.getChannelInfo(chas);
        // If getChannelInfo yields an empty string, nothing is sent.
        if(channelArray.length() > 0){
          model.setNotifyType(channelArray);
          MessageScheduleHelper.sendToDoAsync(ctx, model);
        }
      }
    }
    // The listener only delegates to the default close behaviour under this name.
    commandContext.addCloseListener(new DefaultCommandContextCloseListener("deleteToDoCmd-execute") {
      @Override
      public void closed(CommandContext commandContext) {
        super.closed(commandContext);
      }
    });

    return null;
  }

  /**
   * Both a task id and at least one user are required.
   */
  private void argumentsCheck() {
    if (taskId == null){
      throw new WFIllegalArgumentException("taskId is null");
    }
    if (userIds == null || userIds.isEmpty()){
      throw new WFIllegalArgumentException("userIds is null or empty");
    }
  }

}
