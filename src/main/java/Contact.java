/**
 * Contact adds display and presence details to a user profile. getDisplayName uses the alias when
 * displayMode is 1, and otherwise the nickname, falling back to the username. getFullName appends
 * any remark in angle brackets. getStatusText shows the offline label in parentheses when flag bit
 * 0x10 is set, and otherwise a presence label parsed from memberLevel.
 */
public final class Contact extends UserProfile {
   
   public ListItem status;
   public int displayMode;
   public String state;
   public byte online = (byte)1;    // 0-offline  1-online
   public int flags;
   public String alias;

   public Contact() {
   }

   public Contact(String accountId) {
      setId(accountId);
   }

   public final boolean isMarked() {
      return "BD".equals(state);
   }

   public final boolean isOffline() {
      // Only bit 0x10 decides, independent of the online byte; flags 0x13 reads offline, 0x03 does
      // not.
      if ((flags & 0x10) == 0x10) {
         return true;
      } else {
         return false;
      }
   }

   public final void setMarked(boolean marked) {
      // Passing false writes "AA", so isMarked turns false; a null state also reads as not marked.
      state = (marked)?"BD":"AA";
   }

   public final String toString() {
      return id;
   }
   
   /**
    * gets alias, nickname or username
    */
   public final String getDisplayName() {
      if (displayMode == 1) {
         return alias;
      } else {
         if (nickname == null || nickname.length() == 0) {
            return username;
         } else {
            return nickname;
         }
      }
   }

   /**
    * gets full name of this user profile
    */
   public final String getFullName() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(getDisplayName());
      if (remark != null && remark.length() > 0) {
         buffer.append('<').append(remark).append('>');
      }
      return buffer.toString();
   }

   /**
    * gets status
    */
   public final String getStatusText() {
      StringBuffer buffer = new StringBuffer();
      if (isOffline()) {     
         buffer.append('(').append("离线").append(')');
      } else {
         // A null label adds nothing, so the result is an empty string.
         if (getPresenceLabel() != null) {
            buffer.append('(').append(getPresenceLabel()).append(')');
         }
      } 
      return buffer.toString();
   }
   
   public final boolean isOnline(){
      if( online == 1)
         return true;
      return false;
   }

   private String getPresenceLabel() {
      try {
         // A null or non-numeric memberLevel throws, and the catch turns that into null.
         switch (Integer.parseInt(memberLevel)) {
            case 0:
               if (isOnline()) {
                  return "短信在线";
               } else {
                  return "离线";
               }
            case 100:
               return "离开";
            case 150:
               return "外出就餐";
            case 300:
               return "马上回来";
            case 400:
               return "在线";
            case 500:
               return "接听电话";
            case 600:
               return "忙碌";
            default:
               return null;
         }
      } catch (Exception e) {
         return null;
      }
   }
}
