/*
 * Runs workflow-database deletes, updates and queries in chunks, so a large parameter list is
 * never sent in one statement. The delete methods turn the single placeholder of an IN clause into
 * one placeholder per value through getQuestionMarkList. The first delete overload slices its
 * arguments into fixed-size windows before doing that. executeBatch slices parameter rows the same
 * way and sums the affected-row counts, while the query method runs one statement per SQL suffix
 * and unions the results.
 */
package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WfDBUtils {
	
	private static Log logger = LogFactory.getLog(WfDBUtils.class);
	
	/**
	 * 批量删除-删除的查询列表是in操作
	 * 删除的sql中的in参数过长,考虑缓冲方式 1.缓存住异常继续执行; 2.缓存异常向外抛
	 * 
	 * @param deleteSql
	 * @param args
	 * @param batchCount
	 * @param cacheException
	 */
	public static boolean executeBatchDeleteByIn(String deleteSql, List<Object> args, Integer batchCount,
			boolean cacheException) {
		boolean result = true;
		if (WfUtils.isNotEmptyForCollection(args)) {
			if (null == batchCount || batchCount <= 0) {
				batchCount = 500;
			}
			boolean batchResult;
			int totalCount = args.size();
			// Number of chunks, rounded up: 1201 arguments with batchCount 500 gives 3 chunks,
			// ending at 500, 1000 and 1201.
			int j = totalCount % batchCount != 0 ? (totalCount / batchCount) + 1 : (totalCount / batchCount);
			// The try wraps the whole loop, so the first failing chunk stops the remaining ones,
			// and chunks already run are not undone here.
			try {
				for (int x = 0; x < j; x++) {
					int end = ((x + 1) * batchCount > totalCount ? totalCount : (x + 1) * batchCount);
					List<Object> subList = args.subList(x * batchCount, end);
					if (null != subList && subList.size() > 0) {
						// replaceAll swaps every question mark in deleteSql for the whole list, so
						// the statement must hold exactly one placeholder; a chunk of 3 turns "in
						// (?)" into "in ( ?, ?, ?)".
						String sql = deleteSql.replaceAll("\\?", getQuestionMarkList(subList.size()));
						batchResult = DB.execute(DBRoute.workflow, sql, subList.toArray());
						result &= batchResult;
					}

				}
			} catch (Exception e) {
				logger.warn(WfUtils.getExceptionStacktrace(e));
				result = false;
				// When cacheException is true the failure is rethrown as KDBizException; otherwise
				// the caller only sees false.
				if (cacheException) {
					throw new KDBizException("execute batch delete by in exception : " + e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * 批量删除-删除的查询列表是in操作，
	 * 
	 * @param deleteSql
	 * @param subList
	 * @param cacheException
	 */
	public static boolean executeBatchDeleteByIn(String deleteSql, List<Object> subList, boolean cacheException) {
		boolean result = true;
		if (WfUtils.isNotEmptyForCollection(subList)) {
			try {
				String sql = deleteSql.replaceAll("\\?", getQuestionMarkList(subList.size()));
				boolean batchResult = DB.execute(DBRoute.workflow, sql, subList.toArray());
				result &= batchResult;

			} catch (Exception e) {
				logger.warn(WfUtils.getExceptionStacktrace(e));
				result = false;
				if (cacheException) {
					throw new KDBizException("execute batch delete by in exception : " + e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * 生成?,?,?
	 * 
	 * @param size
	 * @return
	 */
	private static String getQuestionMarkList(int size) {
		StringBuilder questionMark = new StringBuilder();
		for (int i = 0; i < size; i++) {
			questionMark.append(" ?");
			// No comma after the last mark; size 0 yields an empty string.
			if (i == size - 1) {
				continue;
			}
			questionMark.append(',');
		}
		return questionMark.toString();
	}

	/**
	 * 批量更新数据
	 * 
	 * @param batchSql
	 * @param paramsList
	 * @param batchCount
	 * @return
	 */
	public static int executeBatch(String batchSql, List<Object[]> paramsList, Integer batchCount) {

		return executeBatch(DBRoute.workflow, batchSql, paramsList, batchCount);
	}

	/**
	 * 批量更新数据
	 * 
	 * @param dbRoute
	 * @param batchSql
	 * @param paramsList
	 * @param batchCount
	 * @return
	 */
	public static int executeBatch(DBRoute dbRoute, String batchSql, List<Object[]> paramsList, Integer batchCount) {
		int count = 0;
		if (WfUtils.isNotEmptyForCollection(paramsList)) {
			if (null == batchCount || batchCount <= 0) {
				batchCount = 1000;
			}
			int billCount = paramsList.size();
			// Same rounded-up chunk count as the delete, with 1000 rows per DB.executeBatch call
			// by default.
			int j = billCount % batchCount != 0 ? (billCount / batchCount) + 1 : (billCount / batchCount);
			try {
				for (int x = 0; x < j; x++) {
					int end = ((x + 1) * batchCount > billCount ? billCount : (x + 1) * batchCount);
					List<Object[]> subList = paramsList.subList(x * batchCount, end);
					if (subList != null && subList.size() > 0) {
						int[] countForUpdate = DB.executeBatch(dbRoute, batchSql, subList);
						if (countForUpdate.length > 0) {
							// Adds each row's affected count reported by the driver to the running
							// total.
							for (int i : countForUpdate) {
								count += i;
							}
						}
					}
				}

			} catch (Exception e) {
				logger.warn(WfUtils.getExceptionStacktrace(e));
				// Unlike the delete, failures are always rethrown, so a returned count means every
				// chunk ran.
				throw new KDBizException("executeBatch exception : " + e.getMessage());
			}
		}

		return count;

	}

	/**
	 * 给出带有参数占位符且不确定最后一个参数的sql
	 * 
	 * @param sql            sql语句前半段
	 * @param paramsAfterIn  sql语句后半段
	 * @param algoKey
	 * @param params         指定参数占位符的参数值
	 * @param cacheException
	 * @return
	 */
	public static DataSet batchQueryByInWithParams(String sql, List<String> paramsAfterIn, String algoKey,
			Object[] params, boolean cacheException) {
		DataSet unionDs = null;
		// Each suffix is appended to sql and run with the same params; with an empty suffix list
		// the method returns null.
		for (String paramAfterIn : paramsAfterIn) {
			DataSet ds = DB.queryDataSet(algoKey, DBRoute.workflow, sql + paramAfterIn, params);
			if (unionDs == null) {
				unionDs = ds;
				continue;
			}
			unionDs = unionDs.union(ds);
		}
		return unionDs;
	}

}
