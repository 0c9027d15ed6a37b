package com.prirotor.server.db.client.redis;

import com.prirotor.server.db.client.Sql;

/**
 * 测试表prirotor_db_row的一行, Redis中以角色为firstKey, id为secondKey
 */
public class TestRow extends DbRow {
    public static final String TABLE = "prirotor_db_row";
    public static final String CREATE = "create table if not exists " + TABLE
            + " (id bigint primary key, role bigint not null, name varchar(32) not null)";

    private long id;
    private long role;
    private String name;

    public TestRow() {
    }

    public TestRow(long id, long role, String name) {
        this.id = id;
        this.role = role;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRole(long role) {
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String firstKey() {
        return "prirotor_role_" + role;
    }

    @Override
    public String secondKey() {
        return String.valueOf(id);
    }

    @Override
    public String dbKey() {
        return "0";
    }

    @Override
    public String insertSql() {
        return Sql.insertBuilder(TABLE).addColumn(id, role, name).build().get();
    }

    @Override
    public String updateSql() {
        return Sql.updateBuilder(TABLE).setValue("name", name).addEqualsCondition("id", id).build().get();
    }

    @Override
    public String deleteSql() {
        return Sql.deleteBuilder(TABLE).addEqualsCondition("id", id).build().get();
    }
}
