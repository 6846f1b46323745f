/*
 * Holds the values of one purchase-order entry, with a getter and setter per field and no logic or
 * validation. The receipt sync service fills the basic quantity and unit, delivery date, bill and
 * entry ids, tax-inclusive amount and local currency from its order-sync query. qty, unit, price
 * and taxprice are not set there and stay null.
 */
package kd.scm.srm.service.autocal.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 采购订单信息
 *
 */
public class OrderInfo {
	//基本数量
	private BigDecimal basicqty;
	//基本计量单位ID
	private Long basicunit;
	
	//数量
	private BigDecimal qty;
	
	//计量单位ID
	private Long unit;
	
	//交货日期
	private Date delidate;
	//采购订单id
	private String pobillid;
	//采购订单分录id
	private String poentryid;
	/**
	 * 价税合计
	 */
	private BigDecimal sumtaxamount;
	/**
	 * 单价
	 */
	private BigDecimal price;
	/**
	 * 含税单价
	 */
	private BigDecimal taxprice;
	/**
	 * 本位币Id
	 */
	private Long loccurr;

	public BigDecimal getBasicqty() {
		return basicqty;
	}

	public void setBasicqty(BigDecimal basicqty) {
		this.basicqty = basicqty;
	}

	public Long getBasicunit() {
		return basicunit;
	}

	public void setBasicunit(Long basicunit) {
		this.basicunit = basicunit;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	
	public Long getUnit() {
		return unit;
	}

	public void setUnit(Long unit) {
		this.unit = unit;
	}

	/**
	 * A null delivery date makes the receipt sync skip the timely and untimely split for the
	 * matched entry.
	 */
	public Date getDelidate() {
		return delidate;
	}

	public void setDelidate(Date delidate) {
		this.delidate = delidate;
	}

	public String getPobillid() {
		return pobillid;
	}

	public void setPobillid(String pobillid) {
		this.pobillid = pobillid;
	}

	/**
	 * The entry id is the key the receipt sync uses to match receipt entries to orders.
	 */
	public String getPoentryid() {
		return poentryid;
	}

	public void setPoentryid(String poentryid) {
		this.poentryid = poentryid;
	}

	/**
	 * The receipt sync fills this from the order entry's loctaxamount column and copies it into
	 * the receipt entry's loctaxamount.
	 */
	public BigDecimal getSumtaxamount() {
		return sumtaxamount;
	}

	public void setSumtaxamount(BigDecimal sumtaxamount) {
		this.sumtaxamount = sumtaxamount;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public BigDecimal getTaxprice() {
		return taxprice;
	}

	public void setTaxprice(BigDecimal taxprice) {
		this.taxprice = taxprice;
	}

	public Long getLoccurr() {
		return loccurr;
	}

	public void setLoccurr(Long loccurr) {
		this.loccurr = loccurr;
	}
	
	
	
}
