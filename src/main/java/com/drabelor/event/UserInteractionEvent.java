/*
 * An empty class, so only its type conveys anything.
 */
package com.drabelor.event;

public class UserInteractionEvent {

}
