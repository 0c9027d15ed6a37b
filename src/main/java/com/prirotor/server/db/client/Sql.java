/*
 * Builds MySQL statement text through small fluent builders. A static factory creates a builder
 * for one table, and setters collect escaped values. build() then validates with checkParam before
 * build0 writes the statement into the builder's StringBuilder and wraps it in a Sql. Update,
 * delete and select share the where-clause assembly in ConditionSqlBuilder, which rejects a
 * statement with no condition.
 */
package com.prirotor.server.db.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 生成sql语句
 *
 *
 */
public class Sql {

    private String sql;

    private Sql(String sql){
        this.sql = sql;
    }

    public String get(){
        return this.sql;
    }

    /**
     * Base of every builder; it holds the backticked table name and the text being assembled, and
     * subclasses supply the validation and the statement body.
     */
    public static abstract class SqlBuilder{

        protected String SPACE = " ";

        protected String tableName;

        protected StringBuilder sql = new StringBuilder();

        private SqlBuilder(String tableName){
            this.tableName = avoidKeywords(tableName);
        }

        /**
         * Validation runs first, so a builder missing required parts throws
         * IllegalArgumentException before any text is appended.
         */
        public Sql build(){
            checkParam();
            build0();
            return new Sql(sql.toString());
        }

        protected abstract void build0();

        protected abstract void checkParam();

        /**
         * Wraps a name in backticks so MySQL reads it as an identifier even when it matches a
         * keyword, e.g. order becomes `order`.
         */
        protected String avoidKeywords(Object o){
            return "`"+o+"`";
        }

        /**
         * Strings are quoted after doubling backslashes and single quotes, so O'Brien becomes
         * 'O''Brien'; any other value, such as a number, is written through toString without
         * quotes.
         */
        protected String castToString(Object o){
            if(o instanceof String){
                //转义反斜杠和单引号，避免字符串值破坏语句
                String escaped = ((String) o).replace("\\", "\\\\").replace("'", "''");
                return "'"+escaped+"'";
            }
            return o.toString();
        }

        /**
         * The builders call this before castToString, so the values they convert are never null.
         */
        protected void checkNull(Object ... param){
            for(Object t : param){
                if(t == null){
                    throw new IllegalArgumentException("param null");
                }
            }
        }
    }

    /**
     * 有条件的sql
     *
     */
    public static abstract class ConditionSqlBuilder<T> extends SqlBuilder{

        /**
         * Equality conditions keyed by backticked column; the linked map keeps insertion order in
         * the where clause, and repeating a column replaces its value in its first position.
         */
        protected Map<String , String> conditionMap = new LinkedHashMap<>();

        /**
         * Raw condition fragments, appended to the where clause as given without quoting or
         * escaping.
         */
        protected List<String> specialConditions = new LinkedList<>();

        private ConditionSqlBuilder(String tableName) {
            super(tableName);
        }



        public T addEqualsCondition(String key , Object value){
            checkNull(key , value);
            conditionMap.put(avoidKeywords(key) , castToString(value));
            // The unchecked cast returns the concrete builder type T, so chained calls keep access
            // to subclass methods such as setValue.
            return (T) this;
        }

        public T addSpecialCondition(String condition){
            checkNull(condition);
            this.specialConditions.add(condition);
            return (T) this;
        }

        /**
         * Ensures update, delete and select always carry a where clause; with no condition of
         * either kind, build throws.
         */
        protected void  checkCondition(){
            if(conditionMap.isEmpty() && specialConditions.isEmpty()){
                throw new IllegalArgumentException("不可以没有条件");
            }
        }

        /**
         * Joins all equality conditions, then all raw fragments, with and; the and between the two
         * groups is added only when both are non-empty. Example: a=1, b="x" and fragment c > 2
         * give where `a`=1 and `b`='x' and c > 2.
         */
        protected void appendCondition() {
            sql.append("where").append(SPACE);

            //等于条件
            Iterator<Map.Entry<String, String>> iterator = conditionMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, String> n = iterator.next();
                sql.append(n.getKey()).append("=").append(n.getValue());
                if(iterator.hasNext()){
                    sql.append(SPACE).append("and").append(SPACE);
                }
            }

            if(conditionMap.size() != 0 && specialConditions.size() != 0){
                sql.append(SPACE).append("and").append(SPACE);
            }

            //复杂条件
            Iterator<String> specialConditionIterator = specialConditions.iterator();
            while(specialConditionIterator.hasNext()){
                sql.append(specialConditionIterator.next());
                if(specialConditionIterator.hasNext()){
                    sql.append(SPACE).append("and").append(SPACE);
                }
            }

        }
    }

    /**
     * update sql
     *
     */
    public static class UpdateSqlBuilder extends ConditionSqlBuilder<UpdateSqlBuilder>{

        /**
         * Column assignments for the set clause; as a HashMap it does not keep the order of
         * setValue calls, and a repeated column keeps the last value.
         */
        private Map<String , String> kvMap = new HashMap<>();

        private UpdateSqlBuilder(String tableName) {
            super(tableName);
        }

        public UpdateSqlBuilder setValue(String key , Object value){
            checkNull(key , value);
            kvMap.put(avoidKeywords(key) , castToString(value));
            return this;
        }


        @Override
        protected void build0() {
            sql.append("update").append(SPACE).append(tableName).append(SPACE)
                    .append("set").append(SPACE);

            Iterator<Map.Entry<String, String>> iterator = kvMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, String> n = iterator.next();
                sql.append(n.getKey()).append("=").append(n.getValue());
                if(iterator.hasNext()){
                    sql.append(",");
                }
            }
            sql.append(SPACE);

            appendCondition();
            sql.append(";");
        }

        @Override
        protected void checkParam() {
            checkCondition();
            if(kvMap.size() <1){
                throw new  IllegalArgumentException("没有设置更新列");
            }
        }
    }


    /**
     * delete sql
     *
     */
    public static class DeleteSqlBuilder extends ConditionSqlBuilder<DeleteSqlBuilder>{

        private DeleteSqlBuilder(String tableName) {
            super(tableName);
        }

        @Override
        protected void build0() {
            sql.append("delete from").append(SPACE).append(tableName).append(SPACE);
            appendCondition();
            sql.append(";");
        }

        @Override
        protected void checkParam() {
            checkCondition();
        }

    }

    /**
     * insert sql
     *
     */
    public static class InsertSqlBuilder extends SqlBuilder{

        /**
         * Literal values in table column order; the insert names no columns, so their count and
         * order must match the table definition.
         */
        private List<String> columnList = new LinkedList<>();


        private InsertSqlBuilder(String tableName) {
            super(tableName);
        }

        public InsertSqlBuilder addColumn(Object ... columns){
            checkNull(columns);
            for(Object column : columns){
                columnList.add(castToString(column));
            }
            return this;
        }


        @Override
        protected void build0() {

            sql.append("insert ignore into").append(SPACE).append(tableName).append(SPACE)
                    .append("values").append("(");

            Iterator<String> iterator = columnList.iterator();
            while(iterator.hasNext()){
                sql.append(iterator.next());
                if(iterator.hasNext()){
                    sql.append(",");
                }
            }

            sql.append(")").append(";");

        }

        @Override
        protected void checkParam() {
            if(columnList.size() < 1){
                throw new IllegalArgumentException("没有设置新增列");
            }
        }

    }

    /**
     * select sql
     *
     */
    public static class SelectBuilder extends ConditionSqlBuilder<SelectBuilder>{

        public SelectBuilder(String tableName) {
            super(tableName);

        }

        @Override
        protected void build0() {
            sql.append("select").append(SPACE).append("*").append(SPACE).append("from")
                    .append(SPACE).append(tableName).append(SPACE);

            appendCondition();
            sql.append(";");
        }

        @Override
        protected void checkParam() {
            checkCondition();
        }

    }


    /**
     * Each factory returns a fresh builder, whose constructor backticks the table name.
     */
    public static InsertSqlBuilder insertBuilder(String tableName){
        return new InsertSqlBuilder(tableName);
    }


    public static DeleteSqlBuilder deleteBuilder(String tableName){
        return new DeleteSqlBuilder(tableName);
    }

    public static UpdateSqlBuilder updateBuilder(String tableName){
        return new UpdateSqlBuilder(tableName);
    }

    public static SelectBuilder selectBuilder(String tableName){
        return new SelectBuilder(tableName);
    }
}
