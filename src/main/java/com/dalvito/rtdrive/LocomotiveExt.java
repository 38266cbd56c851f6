package com.dalvito.rtdrive;

/**
 * Plain holder for one row of the locoext table: the loco's address and internal number, its
 * picture as PNG bytes and four free text fields.
 */
public class LocomotiveExt {

	private int address, internalnumber;
	private byte[] imgloco;
	private String field1, field2, field3, field4;

	public int getAddress() {
		return address;
	}

	public int getInternalNumber() {
		return internalnumber;
	}

	public byte[] getImgLoco() {
		return imgloco;
	}

	public String getField1() {
		return field1;
	}

	public String getField2() {
		return field2;
	}

	public String getField3() {
		return field3;
	}

	public String getField4() {
		return field4;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public void setInternalNumber(int internalnumber) {
		this.internalnumber = internalnumber;
	}

	public void setImgLoco(byte[] imgloco) {
		this.imgloco = imgloco;
	}

	public void setField1(String field1) {
		this.field1 = field1;
	}

	public void setField2(String field2) {
		this.field2 = field2;
	}

	public void setField3(String field3) {
		this.field3 = field3;
	}

	public void setField4(String field4) {
		this.field4 = field4;
	}
}
