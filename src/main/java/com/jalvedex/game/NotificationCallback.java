/*
 * Plain holder that the manager fills and ResumeGameService reads.
 */
package com.jalvedex.game;

/**
 * The script function that a tapped notification calls with {id, param}.
 */
public class NotificationCallback {

	int id;
	ObjNative func;
	Object param;
}
