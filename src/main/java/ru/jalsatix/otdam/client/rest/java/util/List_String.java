/*
 * An ArrayList of String under its own non-generic class name, adding no members.
 */
package ru.jalsatix.otdam.client.rest.java.util;

import java.util.ArrayList;

public class List_String extends ArrayList<String>{
}
