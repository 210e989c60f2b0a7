/*
 * Plain holder for one port's description, with helpers that unpack the flag bits and build the
 * port's id and name from the index fields. Each sub-index counts only when its 0x8000 bit is set.
 */
package com.jalvoro.javaclient;

public class PortInfo {
	public int type;	
	public int portIndex;		
	public int flags;	
	public int width;			
	public int height;			
	public int imageWidth;	
	public int imageHeight;	
	public int reserved;	
	
	public String name;
	
	public int subIndex1 = 0, subIndex2 = 0, subIndex3 = 0, subIndex4 = 0;

	public int linkFlag, powerOn, accessMode;
	public int extended;
	
	/**
	 * Bit 0 is linkFlag, bit 1 powerOn, bits 2 and 3 accessMode, and bit 7 extended; for example,
	 * flags 0x86 gives powerOn 1, accessMode 1 and extended 1.
	 */
	public void decodeFlags() {
		linkFlag = flags & 0x1;
		powerOn = (flags & 0x2) >> 1;
		accessMode = (flags & 0xc) >> 2;
		extended = (flags & 0x80) >> 7;
	}
	
	/**
	 * portIndex + 1 fills the top byte, and sub-indices 1 and 2 fill the next two, each as its low
	 * 15 bits plus one. Sub-indices 3 and 4 are both added to the low byte.
	 */
	public int getEncodedId() {
		int mask = 0;
		
		mask += (portIndex + 1) << 24;
		
		if ((subIndex1 & 0x8000) != 0) {
			mask += ((subIndex1 & 0x7FFF) + 1) << 16;
		}
		
		if ((subIndex2 & 0x8000) != 0) {
			mask += ((subIndex2 & 0x7FFF) + 1) << 8;
		}
		
		if ((subIndex3 & 0x8000) != 0) {
			mask += ((subIndex3 & 0x7FFF) + 1);
		}
		
		if ((subIndex4 & 0x8000) != 0) {
			mask += ((subIndex4 & 0x7FFF) + 1);
		}
		
		return mask;
	}
	
	public int getDisplayMode() {
		return subIndex3;
	}
	
	/**
	 * Builds two-digit, one-based numbers joined by dashes; for example, portIndex 2 with
	 * subIndex1 0x8004 gives "03-05".
	 */
	public String getPortName() {
		String portName = "";
		
		portName += String.format("%02d", portIndex + 1);
		
		if ((subIndex1 & 0x8000) != 0) {
			portName += "-" + String.format("%02d", ((subIndex1 & 0x7FFF) + 1));
		}
		
		if ((subIndex2 & 0x8000) != 0) {
			portName += "-" + String.format("%02d", ((subIndex2 & 0x7FFF) + 1));
		}
		
		if ((subIndex3 & 0x8000) != 0) {
			portName += "-" + String.format("%02d", ((subIndex3 & 0x7FFF) + 1));
		}
		
		if ((subIndex4 & 0x8000) != 0) {
			portName += "-" + String.format("%02d", ((subIndex4 & 0x7FFF) + 1));
		}
		
		return portName;
	}

	@Override
	public String toString() {
		String content = "";
		content += "Port " + getPortName();
		
		if (this.name != null && !this.name.equals("")) {
			content += "-" + this.name;
		}
		
		content += ",";
		if (powerOn == 1) {
			content += "Power On";
		} else {
			content += "Power Off";
		}
		
		content += ",";
		if (accessMode == 0) content += "Full Access";
		if (accessMode == 1) content += "View Only";
		if (accessMode == 2) content += "No Access";
		if (accessMode == 3) content += "SKIP";
		
		content += ",";
		content += width + "x" + height;
		
		return content;
	}
	
}
