/*
 * Plain data holder for a locomotive function profile: an address, an internal number, a profile
 * name and eight slots, each with a function number, a function type and an icon number. Values
 * are read and written through getters and setters with no checks.
 */
package com.dalvito.rtdrive;

public class Fonction {

	private int address, internalnumber;
	/**
	 * Numbered 0 to 7, these run alongside the type and icon groups below, one triple per slot;
	 * all ints are 0 until set.
	 */
	private int numfunc0, numfunc1, numfunc2, numfunc3, numfunc4, numfunc5, numfunc6, numfunc7;
	private int typefunc0, typefunc1, typefunc2, typefunc3, typefunc4, typefunc5, typefunc6, typefunc7;
	private int numicone0, numicone1, numicone2, numicone3, numicone4, numicone5, numicone6, numicone7;

	/**
	 * Null until setProfileName is called.
	 */
	private String profilename;


	public int getAddress() {
		return address;
	}

	public int getInternalnumber() {
		return internalnumber;
	}

	/**
	 * Each getter returns the stored value as set, or its default if its setter was never called.
	 */
	public int getNumfunc0() {
		return numfunc0;
	}
	public int getNumfunc1() {
		return numfunc1;
	}
	public int getNumfunc2() {
		return numfunc2;
	}
	public int getNumfunc3() {
		return numfunc3;
	}
	public int getNumfunc4() {
		return numfunc4;
	}
	public int getNumfunc5() {
		return numfunc5;
	}
	public int getNumfunc6() {
		return numfunc6;
	}
	public int getNumfunc7() {
		return numfunc7;
	}
	public int getNumicone0() {
		return numicone0;
	}
	public int getNumicone1() {
		return numicone1;
	}
	public int getNumicone2() {
		return numicone2;
	}
	public int getNumicone3() {
		return numicone3;
	}
	public int getNumicone4() {
		return numicone4;
	}
	public int getNumicone5() {
		return numicone5;
	}
	public int getNumicone6() {
		return numicone6;
	}
	public int getNumicone7() {
		return numicone7;
	}
	/**
	 * Returns null if no name has been set.
	 */
	public String getProfileName() {
		return profilename;
	}

	public int getTypefunc0() {
		return typefunc0;
	}
	public int getTypefunc1() {
		return typefunc1;
	}
	public int getTypefunc2() {
		return typefunc2;
	}
	public int getTypefunc3() {
		return typefunc3;
	}
	public int getTypefunc4() {
		return typefunc4;
	}
	public int getTypefunc5() {
		return typefunc5;
	}
	public int getTypefunc6() {
		return typefunc6;
	}
	public int getTypefunc7() {
		return typefunc7;
	}


	/**
	 * Setters store the value unchanged; no range is enforced, so any int, including a negative
	 * one, is accepted.
	 */
	public void setAddress(int address) {
		this.address = address;
	}

	public void setInternalnumber(int internalnumber) {
		this.internalnumber = internalnumber;
	}

	/**
	 * Setting slot n here does not touch the matching type or icon of slot n; callers set each of
	 * the three separately.
	 */
	public void setNumfunc0(int numfunc0) {
		this.numfunc0 = numfunc0;
	}
	public void setNumfunc1(int numfunc1) {
		this.numfunc1 = numfunc1;
	}
	public void setNumfunc2(int numfunc2) {
		this.numfunc2 = numfunc2;
	}
	public void setNumfunc3(int numfunc3) {
		this.numfunc3 = numfunc3;
	}
	public void setNumfunc4(int numfunc4) {
		this.numfunc4 = numfunc4;
	}
	public void setNumfunc5(int numfunc5) {
		this.numfunc5 = numfunc5;
	}
	public void setNumfunc6(int numfunc6) {
		this.numfunc6 = numfunc6;
	}
	public void setNumfunc7(int numfunc7) {
		this.numfunc7 = numfunc7;
	}
	public void setNumicone0(int numicone0) {
		this.numicone0 = numicone0;
	}
	public void setNumicone1(int numicone1) {
		this.numicone1 = numicone1;
	}
	public void setNumicone2(int numicone2) {
		this.numicone2 = numicone2;
	}
	public void setNumicone3(int numicone3) {
		this.numicone3 = numicone3;
	}
	public void setNumicone4(int numicone4) {
		this.numicone4 = numicone4;
	}
	public void setNumicone5(int numicone5) {
		this.numicone5 = numicone5;
	}
	public void setNumicone6(int numicone6) {
		this.numicone6 = numicone6;
	}
	public void setNumicone7(int numicone7) {
		this.numicone7 = numicone7;
	}
	public void setProfileName(String profilename) {
		this.profilename = profilename;
	}

	public void setTypefunc0(int typefunc0) {
		this.typefunc0 = typefunc0;
	}
	public void setTypefunc1(int typefunc1) {
		this.typefunc1 = typefunc1;
	}
	public void setTypefunc2(int typefunc2) {
		this.typefunc2 = typefunc2;
	}
	public void setTypefunc3(int typefunc3) {
		this.typefunc3 = typefunc3;
	}
	public void setTypefunc4(int typefunc4) {
		this.typefunc4 = typefunc4;
	}
	public void setTypefunc5(int typefunc5) {
		this.typefunc5 = typefunc5;
	}
	public void setTypefunc6(int typefunc6) {
		this.typefunc6 = typefunc6;
	}
	public void setTypefunc7(int typefunc7) {
		this.typefunc7 = typefunc7;
	}


}
