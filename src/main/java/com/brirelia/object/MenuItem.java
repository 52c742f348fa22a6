/*
 * Holds one menu entry as an integer id, a text caption and an Integer icon that may be null. The
 * constructor sets all three, and each one has a plain getter and setter.
 */
package com.brirelia.object;

public class MenuItem {
	private int id;
	private String caption;
	private Integer icon;
	
	public MenuItem(int id,String caption,Integer icon){
		this.id=id;
		this.caption=caption;
		this.icon=icon;		
	}
	
	public void setID(int id){
		this.id=id;
	}
	
	public int getID(){
		return this.id;
	}
	public void setCaption(String caption){
		this.caption=caption;
	}
	
	public String getCaption(){
		return this.caption;
	}
	public void setIcon(Integer icon){
		this.icon=icon;
	}
	
	public Integer getIcon(){
		return this.icon;
	}
}
