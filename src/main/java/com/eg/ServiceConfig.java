/*
 * Holds one service's settings, such as the URL filter pattern, two cut-off values, time zone, URL
 * level and component name. The two cut-offs are primitive doubles and default to 0.0 when unset,
 * while the other fields default to null. The ignore list is kept as the map reference passed in,
 * so later changes to that map show through here.
 */
package com.eg;

import java.util.HashMap;

public class ServiceConfig {

	private String filterURLPattern = null;
	/**
	 * A primitive double, so 0.0 cannot be told apart from a cut-off that was never set.
	 */
	private double slowCutOff;
	private double toleratingCutOff;
	private String Timezone = null;
	private String url_level = null;
	private String AggrColl=null;
	private String componentName=null;
	/**
	 * Raw HashMap whose key and value types are not fixed here.
	 */
	private HashMap oldBrowserJsErrorIgnoreList = null;
	
	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getAggrColl() {
		return AggrColl;
	}

	public void setAggrColl(String aggrColl) 
	{
		AggrColl = aggrColl;
	}

	public String getFilterURLPattern() 
	{
		return filterURLPattern;
	}

	public void setFilterURLPattern(String filterURLPattern) 
	{
		this.filterURLPattern = filterURLPattern;
	}

	public double getSlowCutOff() 
	{
		return slowCutOff;
	}

	public void setSlowCutOff(double slowCutOff) 
	{
		this.slowCutOff = slowCutOff;
	}

	public double getToleratingCutOff() 
	{
		return toleratingCutOff;
	}

	public void setToleratingCutOff(double toleratingCutOff) 
	{
		this.toleratingCutOff = toleratingCutOff;
	}

	public String getTimezone() 
	{
		return Timezone;
	}

	public void setTimezone(String timezone) 
	{
		Timezone = timezone;
	}

	public String getUrl_level() 
	{
		return url_level;
	}

	public void setUrl_level(String url_level) 
	{
		this.url_level = url_level;
	}
	
	public HashMap getOldBrowserJsErrorIgnoreList() 
	{
		return oldBrowserJsErrorIgnoreList;
	}

	public void setOldBrowserJsErrorIgnoreList(HashMap oldBrowserJsErrorIgnoreList) 
	{
		this.oldBrowserJsErrorIgnoreList = oldBrowserJsErrorIgnoreList;
	}
	
	@Override
	public String toString() {
		// Lists every field, including the ignore map's own text form.
		return "ServiceConfig [filterURLPattern=" + filterURLPattern + ", slowCutOff=" + slowCutOff
				+ ", toleratingCutOff=" + toleratingCutOff + ", Timezone=" + Timezone + ", url_level=" + url_level
				+ ", AggrColl=" + AggrColl + ", componentName=" + componentName + ", oldBrowserJsErrorIgnoreList="
				+ oldBrowserJsErrorIgnoreList + "]";
	}
}
