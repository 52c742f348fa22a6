package com.brirelia.object;

/**
 * One question of a job safety check in SafetyCheckForm's list; its id is the
 * JobSafetyCheckAnswer row's _id, the question text comes from Question.
 */
public class SafetyQuestion extends Question {

	/**
	 * Stays 0 until setID is called.
	 */
	private int id;

	public void setID(int id){
		this.id=id;
	}

	public int getID(){
		return this.id;
	}
}
