/*
 * Holds one survey question as plain fields: the job survey and parent ids, a reference number,
 * the question text and a defect flag, plus header, index and expand values for display state.
 * Each field is read and written only through its own getter and setter, with no checks or derived
 * values.
 */
package com.brirelia.object;

public class Question {

	private int jobSurveyID;
	private int parentID;
	private String referenceNo;
	private String question;
	private boolean hasDefect;
	/**
	 * header and expand start false and index starts at 0 until a setter changes them; the other
	 * fields take Java defaults.
	 */
	private boolean header=false;
	private int index=0;
	private boolean expand=false;
	
 
	public int getJobSurveyID() {
		return jobSurveyID;
	}
	public void setJobSurveyID(int jobSurveyID) {
		this.jobSurveyID = jobSurveyID;
	}
	public String getReferenceNo() {
		return referenceNo;
	}
	public void setReferenceNo(String referenceNo) {
		this.referenceNo = referenceNo;
	}
	public String getQuestion() {
		return question;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	public void setHasDefect(boolean hasDefect) {
		this.hasDefect=hasDefect;
	}	
	public boolean hasDefect() {
		return this.hasDefect;
	}
	public void setHeader(boolean header){
		this.header=header;
	}
	public boolean getHeader() {
		return this.header;
	}
	public void setParentID(int parentID){
		this.parentID=parentID;
	}
	public int getParentID(){
		return this.parentID;
	}
	public void setIndex(int index){
		this.index=index;
	}
	public int getIndex(){
		return this.index;
	}
	public void setExpand(boolean expand){
		this.expand=expand;
	}
	public boolean getExpand(){
		return this.expand;
	}
}
