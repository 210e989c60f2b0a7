package com.jalvoro.javaclient;

/*!
 * Structure to hold port information.
 */
public class PortInfo {
	public int index; //!< entry position
	public int port; //!< index of port
	public int status; //!< status flags
	public int width; //!< current display width
	public int height; //!< current display height
	public int imageWidth; //!< screen width
	public int imageHeight; //!< screen height
	public int reserved;
	public String label; //!< port label
	public int subPort1 = 0; //!< First SubPort
	public int subPort2 = 0; //!< Second SubPort
	public int subPort3 = 0; //!< Third SubPort
	public int subPort4 = 0; //!< Fourth SubPort
	public int enabled;
	public int powerOn;
	public int accessMode;
	public int extraBit;

	public PortInfo() {
	}

	/*!
	 * Decodes status field of port information.
	 */
	public void decodeStatus() {
		enabled = status & 0x0001;
		powerOn = (status & 0x0002) >> 1;
		accessMode = (status & 0x000c) >> 2;
		extraBit = (status & 0x0080) >> 7;
	}

	public int encode() {
		int portNumber = 0;

		portNumber = (this.port + 1) << 24;

		if ((this.subPort1 & 0x8000) != 0)
			portNumber += ((1 + (this.subPort1 & 0x7FFF)) << 16);

		if ((this.subPort2 & 0x8000) != 0)
			portNumber += ((1 + (this.subPort2 & 0x7FFF)) << 8);

		if ((this.subPort3 & 0x8000) != 0)
			portNumber += (1 + (this.subPort3 & 0x7FFF));

		if ((this.subPort4 & 0x8000) != 0)
			portNumber += (1 + (this.subPort4 & 0x7FFF));

		return portNumber;
	}

	public int getSubPort3() {
		return subPort3;
	}

	/*!
	 * Formats the port number to string.
	 * \return The port number with its sub ports.
	 */
	public String formatPort() {
		String s = "";
		s = s + String.format("%02d", this.port + 1);
		if ((this.subPort1 & 0x8000) != 0)
			s = s + "-" + String.format("%02d", (this.subPort1 & 0x7FFF) + 1);
		if ((this.subPort2 & 0x8000) != 0)
			s = s + "-" + String.format("%02d", (this.subPort2 & 0x7FFF) + 1);
		if ((this.subPort3 & 0x8000) != 0)
			s = s + "-" + String.format("%02d", (this.subPort3 & 0x7FFF) + 1);
		if ((this.subPort4 & 0x8000) != 0)
			s = s + "-" + String.format("%02d", (this.subPort4 & 0x7FFF) + 1);
		return s;
	}

	/*!
	 * Formats port information to string.
	 * \return A string representation of port information.
	 */
	@Override
	public String toString() {
		String s = "";
		s = s + "Port " + formatPort();

		if (this.label != null && !this.label.equals(""))
			s = s + "-" + this.label;
		s = s + ",";

		if (this.powerOn == 1)
			s = s + "Power On";
		else
			s = s + "Power Off";
		s = s + ",";

		if (this.accessMode == 0)
			s = s + "Full Access";
		if (this.accessMode == 1)
			s = s + "View Only";
		if (this.accessMode == 2)
			s = s + "No Access";
		if (this.accessMode == 3)
			s = s + "SKIP";
		s = s + ",";

		s = s + this.width + "x" + this.height;
		return s;
	}
}
