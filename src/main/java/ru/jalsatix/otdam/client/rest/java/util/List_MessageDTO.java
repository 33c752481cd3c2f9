/*
 * An ArrayList of MessageDTO under its own non-generic class name, adding no members.
 */
package ru.jalsatix.otdam.client.rest.java.util;

import java.util.ArrayList;

import ru.jalsatix.otdam.model.MessageDTO;

public class List_MessageDTO extends ArrayList<MessageDTO>{
}
