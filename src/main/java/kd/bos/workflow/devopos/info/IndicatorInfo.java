package kd.bos.workflow.devopos.info;

public class IndicatorInfo {
}
