/*
 * Checks BeanUtils copying fields between unrelated classes, and building a ModBean from an entity
 * marked with DBColumn. The ModBean path is a round trip: columns are read from an entity, given
 * values in the forms a database row would carry, and turned back into a new entity.
 */
package com.lorleno.core.utils.plain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorleno.core.orm.DBColumn;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.UUID;

import org.junit.Test;

public class BeanUtilsTest {

	public static class From {
		String name = "n";
		int age = 3;
		long big = 5;
	}

	public static class To {
		String name;
		long age;
		long big;
	}

	public static class Entity {
		@DBColumn(primaryId = true)
		String id;
		String title;
		@DBColumn(date = true)
		long created;
	}

	@Test
	public void toCopiesSameNameAndTypeUnlessFiltered() {
		To to = new To();
		BeanUtils.getInstance().to(new From(), to);
		assertEquals("n", to.name);
		// age is an int in From but a long in To, so it is skipped and keeps 0, while big matches
		// in both name and type and is copied.
		assertEquals(0, to.age);
		assertEquals(5, to.big);

		To filtered = new To();
		// A filter that returns true for a target field excludes that field: name stays null while
		// big is still copied.
		BeanUtils.getInstance().addFilter(new BeanUtils.ToFilter() {
			public boolean filter(Field f, Field t) {
				return t.getName().equals("name");
			}
		}).to(new From(), filtered);
		assertNull(filtered.name);
		assertEquals(5, filtered.big);
	}

	@Test
	public void copyMakesModBeanAndModBeanMakesEntity() throws Exception {
		Entity e = new Entity();
		e.id = "x";
		e.title = "标题";
		ModBean mb = BeanUtils.getModiBean(e);
		// The id marked primaryId becomes the primary column, the unmarked String becomes STRING,
		// and the long marked as a date becomes DATE.
		assertTrue(mb.queryColumn("id").isPaimaryId());
		assertEquals(FieldType.STRING, mb.queryColumn("title").getType());
		assertEquals(FieldType.DATE, mb.queryColumn("created").getType());

		// as read from the database: the id as UUID bytes, the date as a Timestamp
		UUID id = UUID.randomUUID();
		mb.queryColumn("id").setValue(UUIDUtils.getBytes(id));
		mb.queryColumn("created").setValue(new Timestamp(1000L));
		// getBean converts the values back: the UUID bytes become the UUID's string form and the
		// Timestamp becomes its millisecond value, 1000.
		Entity back = mb.getBean(Entity.class);
		assertEquals(id.toString(), back.id);
		assertEquals("标题", back.title);
		assertEquals(1000L, back.created);
	}
}
