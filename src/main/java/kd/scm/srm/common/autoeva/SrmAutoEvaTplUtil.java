/*
 * Computes when an automatic evaluation template first runs, from its effective date, repeat unit,
 * execution month and execution day. getStartTime aligns a Calendar to the right month and applies
 * the day through setExecDay. It then steps forward by whole periods until the date is no longer
 * before the effective date.
 */
package kd.scm.srm.common.autoeva;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 自动评估模板工具类
 */
public class SrmAutoEvaTplUtil {

	/**
	 * 首次执行时间：生效日期当天或之后第一个落在执行月份 / 执行日的日期（时分秒取生效日期的）。
	 * 周期单位 1 年、4 季度按执行月份对齐（季度取其在季度内的位置），2 月只取执行日，3 天即生效日期；
	 * 执行日 32 或大于当月天数时取月末。没有生效日期时返回 null。
	 */
	public static Date getStartTime(DynamicObject tpl) {
		Date effectivedate = tpl.getDate("effectivedate");
		if (effectivedate == null) {
			return null;
		}
		String repeatunit = tpl.getString("repeatunit");
		int execmonth = tpl.getInt("execmonth");
		int execday = tpl.getInt("execday");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(effectivedate);
		if ("3".equals(repeatunit) || execday <= 0) {
			return calendar.getTime();
		}
		int step = "1".equals(repeatunit) ? 12 : ("4".equals(repeatunit) ? 3 : 1);// 每期月数
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		if (step > 1 && execmonth > 0) {// 退到生效月份或之前最近的执行月份
			int month = calendar.get(Calendar.MONTH);
			// The added step keeps the modulo non-negative. Example: quarterly, execmonth 2,
			// effective in July (month 6): (6 - 1 + 3) % 3 = 2, so it moves back two months to
			// May, the second month of its quarter.
			calendar.add(Calendar.MONTH, -((month - (execmonth - 1) % step + step) % step));
		}
		setExecDay(calendar, execday);
		// The aligned or clamped day can fall before the effective date, so whole periods are
		// added until it does not; it keeps the effective date's time of day, so a match on the
		// same day passes.
		while (calendar.getTime().before(effectivedate)) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, step);
			setExecDay(calendar, execday);
		}
		return calendar.getTime();
	}

	private static void setExecDay(Calendar calendar, int execday) {
		// Days beyond the month's length, such as 32, or 31 in April, clamp to the month's last
		// day (30 for April).
		calendar.set(Calendar.DAY_OF_MONTH, Math.min(execday, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}
}
