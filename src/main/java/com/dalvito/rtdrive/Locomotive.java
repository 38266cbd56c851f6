/*
 * Plain data record for one locomotive: an int address, a name, the int values vmax and vcran, a
 * group name and a reserved string, each readable and writable through its own getter and setter.
 */
package com.dalvito.rtdrive;

public class Locomotive {
	    private int address;
	    private String name;
	    private int vmax;
	    private int vcran;
	    private String groupname;
	    private String reserved;
	    
	  
	    /**
	     * Sets all six fields straight from the arguments, with no validation.
	     */
	    public Locomotive(int address, String name, int vmax, int vcran,String groupname, String reserved) {
			super();
			this.address = address;
			this.name = name;
			this.vmax = vmax;
			this.vcran = vcran;
			this.groupname = groupname;
			this.reserved = reserved;
			
			
		}
	    
	    /**
	     * Leaves the ints at 0 and the strings null until setters fill them.
	     */
	    public Locomotive() {
		}
	    
		@Override
		public String toString() {
			// Prints every field; null strings appear as the text null.
			return "Locomotive [address=" + address + ", name=" + name
					+ ", vmax=" + vmax + ", vcran=" + vcran + " , groupname="+groupname + " , reserved="+reserved+ "]";
		}
		
		public int getAddress() {
			return address;
		}
		public String getGroupname() {
			return groupname;
		}
		public String getName() {
			return name;
		}

		public String getReserved() {
			return reserved;
		}

		public int getVcran() {
			return vcran;
		}
		public int getVmax() {
			return vmax;
		}

		
		public void setAddress(int address) {
			this.address = address;
		}  

		public void setGroupname(String groupname) {
			this.groupname = groupname;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		public void setReserved(String reserved) {
			this.reserved = reserved;
		}

		
	    public void setVcran(int vcran) {
			this.vcran = vcran;
		}
	    public void setVmax(int vmax) {
			this.vmax = vmax;
		}

			    
	    
}
