/*
 * Describes one server entry: port, display name, host and a type number, plus enabled, hidden,
 * secure, trusted and active flags. Type 4 counts as a proxy and type 8 as direct; any other type
 * is neither.
 */
package com.jalvoro.javaclient;

public class ServerInfo
{
   public int port;
   public String name;
   public String host;
   /**
    * The type code read by isProxy and isDirect; only setType or the three-argument constructor
    * changes it.
    */
   private int type;
   private boolean enabled = true;
   private boolean hidden = false;
   private boolean secure = false;
   private boolean trusted = false;
   private boolean active = false;

   public ServerInfo()
   {
      // host starts as null, so toString shows the name alone until a host is assigned.
      this.host = null;
   }

   public ServerInfo(int port, String name, int type)
   {
      this.port = port;
      this.name = name;
      this.type = type;
      this.host = null;
   }

   public boolean isProxy()
   {
      if (type == 4) {
         return true;
      }

      return false;
   }

   public boolean isDirect()
   {
      if (type == 8) {
         return true;
      }

      return false;
   }

   public void setType(int type)
   {
      this.type = type;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isEnabled()
   {
      return this.enabled;
   }

   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   public boolean isHidden()
   {
      return this.hidden;
   }

   public void setSecure(boolean secure)
   {
      this.secure = secure;
   }

   public boolean isSecure()
   {
      return this.secure;
   }

   public boolean isTrusted()
   {
      return this.trusted;
   }

   public boolean isActive()
   {
      return this.active;
   }

   public String toString()
   {
      String str = this.name;

      if ((this.host != null) && 
        (!(this.host.equals(""))) && 
        (!(this.host.equals("0.0.0.0")))) {
         str = str + "@" + this.host;
      }

      return str;
   }
}
