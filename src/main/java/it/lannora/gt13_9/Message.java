/*
 * A displayable message with a type, title, body and display time. Its types are ranked to decide
 * whether one message outranks another.
 */
package it.lannora.gt13_9;

public class Message {
	
	private String typeMessage;
	private String titleMessage;
	private String bodyMessage;
	
	private int timeMessage;
	
	public Message(){
		this.typeMessage="None";
		this.titleMessage="";
		this.bodyMessage="";
		// A default message has the lowest-ranked type and an infinite display time.
		this.timeMessage=Constants.MESSAGE_TIME_INFINITE;
	}
	
	public Message(String type, String title, String body,int showT){
		
		this.typeMessage=type;
		this.titleMessage=title;
		this.bodyMessage=body;
		this.timeMessage=showT;
	}

	public String getTypeMessage() {
		return typeMessage;
	}

	public void setTypeMessage(String typeMessage) {
		this.typeMessage = typeMessage;
	}

	public String getTitleMessage() {
		return titleMessage;
	}

	public void setTitleMessage(String titleMessage) {
		this.titleMessage = titleMessage;
	}

	public String getBodyMessage() {
		return bodyMessage;
	}

	public void setBodyMessage(String bodyMessage) {
		this.bodyMessage = bodyMessage;
	}

	public int getTimeMessage() {
		return timeMessage;
	}

	public void setTimeMessage(int timeMessage) {
		this.timeMessage = timeMessage;
	}
	
	 @Override
	    public String toString() {
		 
		 return String.format("[%s] %s - %s",getTypeMessage(),getTitleMessage(),getBodyMessage());
	 }
	 
	 /**
	  * Returns true when this message's type ranks at least as high as the given type, so equal
	  * types also count as true. For example, Warning (3) against Info (2) is true, and Info
	  * against Warning is false.
	  */
	 public boolean hasPriority(String stubMsg){
		 boolean resp=false;
		 
		 int locPriority = getPriority(typeMessage);
		 int chkPriority = getPriority(stubMsg);
		 
		 if (locPriority>=chkPriority)
			 resp=true;
		   
		 return resp;
	 }

	 // None < Info < Warning < any other type
	 private int getPriority(String type){
		 // Any unlisted string, such as "Error", gets the top rank of 4, and the matching is
		 // case-sensitive.
		 int resp=0;
		 
		 if (type.equals("None"))
			 resp=1;
		 else if (type.equals("Info"))
			  resp=2;
		 else if (type.equals("Warning"))
			  resp=3;
		 else
			  resp=4;
		 
		 return resp;
		  
	 }

}
