/*
 * Read-only view of a participant model configuration: its number and its parser.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * A record of wf_participantmodelconfig.
 */
public interface ParticipantModelCfgEntity extends Entity {

    String getNumber();

    String getParser();
}
