/*
 * Holds one stored contact: its slot id, name, mobile number, image file path and list title.
 * Values are set only by the constructor and read through getters.
 */
package my.com.melbelio.panicbutton;

public class Contact {
		
		private String contactID;
		private String contactName;
		private String phone;
		private String imgPath;
		private String displayTitle;
		
		public Contact(String contactID, String name, String mobile, String imgpath, String displaytitle) {
			this.contactID= contactID;
			this.contactName= name;
			this.phone=mobile;
			this.imgPath= imgpath;
			this.displayTitle = displaytitle;
			
		}
				
		public String getContactID() {
			return this.contactID;
		}
		public String getContactName() {
			return this.contactName;
		}
		public String getMobile() {
			return this.phone;
		}
		
		public String getImgPath() {
			return this.imgPath;
		}	
		
		public String getDisplayTitle() {
			return this.displayTitle;
		}		
		
}
