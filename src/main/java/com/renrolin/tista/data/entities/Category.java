/*
 * Category entity with no members of its own; it carries only what TitledEntity provides.
 */
package com.renrolin.tista.data.entities;

public class Category extends TitledEntity {

}
