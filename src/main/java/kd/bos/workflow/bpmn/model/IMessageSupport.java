package kd.bos.workflow.bpmn.model;

import java.util.List;

/**
 * A node that sends messages when it is entered (inMsg) and left (outMsg).
 */
public interface IMessageSupport {

    List<MessageSendModel> getInMsg();

    void setInMsg(List<MessageSendModel> inMsg);

    List<MessageSendModel> getOutMsg();

    void setOutMsg(List<MessageSendModel> outMsg);
}
