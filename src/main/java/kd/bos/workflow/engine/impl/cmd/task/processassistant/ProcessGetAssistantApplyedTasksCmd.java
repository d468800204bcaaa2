/*
 * Builds one SQL statement step by step. For each filter that is given, the condition and its
 * parameters are added together, so the placeholders and the params list stay in the same order.
 * Subclasses change only the process type condition, through addFilter, which runs after every
 * other filter and before the order by clause. The finished statement runs on the WFS route, and
 * the ORM cuts the page from the result.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page (start counts from 1) of the finished processes a user started, for the mobile process
 * assistant, newest first: filtered by starter or subject, by bill name, by entity numbers
 * (comma-separated), by creation dates (yyyy-MM-dd, both ends included) and by a text in the
 * subject or bill number. No-code flow processes have their own list.
 */
public class ProcessGetAssistantApplyedTasksCmd implements Command<DynamicObjectCollection> {
    protected final Long userId;
    protected final Integer start;
    protected final Integer limit;
    protected final String starterFilter;
    protected final String name;
    protected final String entityNumberFilter;
    protected final String beginDate;
    protected final String endDate;
    protected final String detailContent;

    public ProcessGetAssistantApplyedTasksCmd(Long userId, Integer start, Integer limit, String starterFilter,
            String name, String entityNumberFilter, String beginDate, String endDate, String detailContent) {
        this.userId = userId;
        this.start = start;
        this.limit = limit;
        this.starterFilter = starterFilter;
        this.name = name;
        this.entityNumberFilter = entityNumberFilter;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.detailContent = detailContent;
    }

    /** Which processes are listed: here all but the no-code flow ones. */
    protected void addFilter(StringBuilder sql, List<Object> params) {
        // An overriding method must append an "and" clause that ends in a space, since "order by"
        // is appended right after it.
        sql.append("and a.fprocesstype != ? ");
        params.add(ModelType.NoCodeFlow.name());
    }

    @Override
    public DynamicObjectCollection execute(CommandContext commandContext) {
        List<Object> params = new ArrayList<>();
        // The first two params fill the locale placeholder of the join and the creator
        // placeholder, in that order.
        params.add(RequestContext.get().getLang().toString());
        params.add(userId);
        // The left join reads the subject, bill name and starter name in the request's language. A
        // process with no row in that language still appears, with those columns null, unless a
        // text filter on them is given.
        StringBuilder sql = new StringBuilder("select a.fid procinstid, a.fbusinesskey businesskey, a.fentitynumber formid, "
                + "a.fbillno billno, a.fstartuserid startuserid, a.fcreatedate createdate, a.fendtime endtime, "
                + "b.fsubject subject, b.fentrabillname billname, b.fstartname startname from t_wf_hiprocinst a "
                + "left join t_wf_hiprocinst_l b on a.fid = b.fid and b.flocaleid = ? where a.fcreatorid = ? "
                + "and a.fendtime is not null and a.fendtype <> '20' and a.fsuperprocinstid = 0 ");
        if (WfUtils.isNotEmpty(starterFilter)) {
            sql.append("and (b.fstartname like ? or b.fsubject like ?) ");
            // The text matches anywhere in the starter name or the subject; the value goes in
            // twice, once per placeholder.
            params.add("%" + starterFilter + "%");
            params.add("%" + starterFilter + "%");
        }
        if (WfUtils.isNotEmpty(name)) {
            sql.append("and b.fentrabillname like ? ");
            // The bill name matches only as a prefix.
            params.add(name + "%");
        }
        if (WfUtils.isNotEmpty(entityNumberFilter)) {
            // One placeholder per entry: "a, b" gives "in (?,?)" with the values "a" and "b",
            // trimmed.
            String[] numbers = entityNumberFilter.split(",");
            sql.append("and a.fentitynumber in (").append(String.join(",", java.util.Collections.nCopies(numbers.length, "?")))
                    .append(") ");
            for (String number : numbers) {
                params.add(number.trim());
            }
        }
        if (WfUtils.isNotEmpty(beginDate)) {
            sql.append("and a.fcreatedate >= ? ");
            // Timestamp.valueOf needs yyyy-MM-dd here and throws IllegalArgumentException on other
            // text. The start of the day is added so that the begin date itself is included.
            params.add(Timestamp.valueOf(beginDate.trim() + " 00:00:00"));
        }
        if (WfUtils.isNotEmpty(endDate)) {
            sql.append("and a.fcreatedate <= ? ");
            // The end of the day is added so that rows created on the end date are included.
            params.add(Timestamp.valueOf(endDate.trim() + " 23:59:59"));
        }
        if (WfUtils.isNotEmpty(detailContent)) {
            sql.append("and (b.fsubject like ? or a.fbillno like ?) ");
            params.add("%" + detailContent + "%");
            params.add("%" + detailContent + "%");
        }
        addFilter(sql, params);
        sql.append("order by a.fcreatedate desc");
        // start counts from 1: start 3 gives offset 2, and null or any value below 1 gives 0. A
        // null limit gives 20.
        int first = start == null || start < 1 ? 0 : start - 1;
        int size = limit == null ? 20 : limit;
        // try-with-resources closes the DataSet once the returned collection has been built from
        // it.
        try (DataSet ds = DB.queryDataSet("ProcessGetAssistantApplyedTasksCmd", WfUtils.WFS, sql.toString(), params.toArray())) {
            return ORM.create().toPlainDynamicObjectCollection(ds, first, size);
        }
    }
}
