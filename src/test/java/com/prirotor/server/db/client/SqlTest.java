package com.prirotor.server.db.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SqlTest {

    @Test
    public void buildsQuotedStatements() {
        assertEquals("insert ignore into `role` values(1,'it''s','a\\\\b');",
                Sql.insertBuilder("role").addColumn(1, "it's", "a\\b").build().get());
        assertEquals("update `role` set `name`='x' where `id`=1 and level>3;",
                Sql.updateBuilder("role").setValue("name", "x").addEqualsCondition("id", 1)
                        .addSpecialCondition("level>3").build().get());
        assertEquals("delete from `role` where `id`=1;",
                Sql.deleteBuilder("role").addEqualsCondition("id", 1).build().get());
        assertEquals("select * from `role` where `id`=1 and `name`='a';",
                Sql.selectBuilder("role").addEqualsCondition("id", 1).addEqualsCondition("name", "a").build().get());
    }

    @Test(expected = IllegalArgumentException.class)
    public void deleteWithoutConditionIsRefused() {
        Sql.deleteBuilder("role").build();
    }

    @Test(expected = IllegalArgumentException.class)
    public void updateWithoutColumnIsRefused() {
        Sql.updateBuilder("role").addEqualsCondition("id", 1).build();
    }

    @Test(expected = IllegalArgumentException.class)
    public void insertWithoutColumnIsRefused() {
        Sql.insertBuilder("role").build();
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullValueIsRefused() {
        Sql.selectBuilder("role").addEqualsCondition("id", null);
    }
}
