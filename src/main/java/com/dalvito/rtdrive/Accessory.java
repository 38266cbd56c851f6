/*
 * Holds one accessory's descriptive values: five integers for icon number, state, file number,
 * family and id, and four strings for drawable, label, a reserved value and a route name, each
 * read and written only through its own getter and setter.
 */
package com.dalvito.rtdrive;

public class Accessory {

	/**
	 * The integer fields are boxed and start null while their getters return int, so a getter
	 * needs its setter called first or unboxing throws NullPointerException.
	 */
	private Integer iconenum;
	private Integer iconestate;
	private Integer iconefilenum;
	private String itemdrawable;
	private String itemstring;
	private String reserved;
	private String routename;
	private Integer iconefamilly;
	private Integer accessoryid;
	
	
	public int getIconeFamilly(){
		return iconefamilly;
	}

	public void setIconeFamilly(int iconefamilly){
		this.iconefamilly = iconefamilly;
	}

	public int getAccessoryId() {
		return accessoryid;
	}

	public void setAccessoryId(int aid) {
		this.accessoryid = aid;
	}

	public int getIconeNum() {
		return iconenum;
	}

	public void setIconeNum(int iconeNum) {
		this.iconenum = iconeNum;
	}

	public int getIconeState() {
		return iconestate;
	}

	public void setIconeSate(int iconeState) {
		this.iconestate = iconeState;
	}

	public int getIconeFileNum() {
		return iconefilenum;
	}

	public void setIconeFileNum(int iconeFileNum) {
		this.iconefilenum = iconeFileNum;
	}
	
	public String getItemDrawable(){
		return itemdrawable;
	}
	
	public String getItemString(){
		return itemstring;
	}
	
	public String getReserved(){
		return reserved;
	}
	
	public String getRouteName(){
		return routename;
	}
	
	public void setItemDrawable(String str){
		itemdrawable=str;
	}
	
	public void setItemString(String str){
		itemstring=str;
	}
	
	public void setReserved(String str){
		reserved=str;
	}
	
	public void setRouteName(String str){
		routename=str;
	}
	
}
