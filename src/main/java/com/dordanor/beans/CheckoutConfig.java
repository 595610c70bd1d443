/*
 * Carries checkout settings that start with credits and promo codes enabled, a blanket percent off
 * of 0 and an empty blanket promo display text. Each field is a boxed type, so a setter can also
 * store null in place of these defaults.
 */
package com.dordanor.beans;

public class CheckoutConfig {
	private Boolean enableCredits = true;
	private Boolean enablePromoCodes = true;
	private Integer blanketPercentOff = 0;
	private String blanketPromoDisplay = ""; //$NON-NLS-1$

	public Boolean getEnableCredits() {
		return enableCredits;
	}

	public void setEnableCredits(Boolean enableCredits) {
		this.enableCredits = enableCredits;
	}

	public Boolean getEnablePromoCodes() {
		return enablePromoCodes;
	}

	public void setEnablePromoCodes(Boolean enablePromoCodes) {
		this.enablePromoCodes = enablePromoCodes;
	}

	public Integer getBlanketPercentOff() {
		return blanketPercentOff;
	}

	public void setBlanketPercentOff(Integer blanketPercentOff) {
		this.blanketPercentOff = blanketPercentOff;
	}

	public String getBlanketPromoDisplay() {
		return blanketPromoDisplay;
	}

	public void setBlanketPromoDisplay(String blanketPromoDisplay) {
		this.blanketPromoDisplay = blanketPromoDisplay;
	}

}
