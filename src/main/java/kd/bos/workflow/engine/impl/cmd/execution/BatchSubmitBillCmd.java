/*
 * Builds an unsaved performance-bill DynamicObject from the wf_performance_bill entity metadata.
 * It fills in a generated bill number, an initial status, the current date, a numbered reason text
 * and a newly generated long id. The SecureRandom created in the constructor supplies the bill
 * number suffix and is shared by every getOneBill call on the same instance.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

@Deprecated
public class BatchSubmitBillCmd  implements Command<Void> {
    private static final String BILLNO = "billno";
    private static final String PERFORMANCE_BILL_ENTITY_NUMBER = "wf_performance_bill";
    private static final String AUTO_IMPORT_BILLNO = "auto_import_wf_performance_bill";
    private static final String BILLSTATUS = "billstatus";
    private final Log log = LogFactory.getLog(getClass());
    /**
     * Stays null when SHA1PRNG is unavailable; getOneBill then uses a suffix of 0, so all bill
     * numbers made on the same day repeat.
     */
    private SecureRandom random;

    public BatchSubmitBillCmd( int amount, String procdefid) {
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            log.error(e);
        }
    }

    @Override
    public Void execute( CommandContext commandContext) {
        return null;
    }

    public DynamicObject getOneBill(int index){
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(PERFORMANCE_BILL_ENTITY_NUMBER);
        DynamicObject billObj = new DynamicObject(entityType);
        String billno = null;
        // Bill number and status are set only when the entity type declares those properties;
        // date, reason and id are set unconditionally.
        if (billObj.getDynamicObjectType().getProperty(BILLNO) != null) {
            String currentDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
            Integer suffix = 0;
            if(random != null){
                suffix = random.nextInt(100000);
            }
            // The suffix is 0 to 99999 without zero padding, so a draw of 42 gives the prefix, a
            // dash, the yyyyMMdd day, a dash and 42; two bills on one day can still collide by
            // chance.
            billno = String.format("%s-%s-%s",AUTO_IMPORT_BILLNO, currentDate, suffix);
            billObj.set(BILLNO, billno);
        }
        if (billObj.getDynamicObjectType().getProperty(BILLSTATUS) != null) {
            billObj.set(BILLSTATUS, "A");
        }
        billObj.set("date", new Date());
        // index only labels the reason text, so index 3 yields test3.
        billObj.set("reason", "test" + index);
        billObj.set("id", ORM.create().genLongId(PERFORMANCE_BILL_ENTITY_NUMBER));
        return billObj;
    }

    public static class BillInfo {
        private String businessKey;
        private String billNo;

        public BillInfo(String businessKey, String billNo) {
            this.businessKey = businessKey;
            this.billNo = billNo;
        }

        public String getBusinessKey() {
            return businessKey;
        }

        public void setBusinessKey(String businessKey) {
            this.businessKey = businessKey;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }
    }


}
