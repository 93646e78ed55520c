/*
 * Pairs an integer id with a float value; the constructor leaves no at zero.
 */
package com.teltario.medical.ultrasound.leltekultrasound;

public class CKernelEvent {

	public int id;
	public float value;
	public int no;

	public CKernelEvent(int id, float value){
		this.id = id;
		this.value = value;
	}
}
