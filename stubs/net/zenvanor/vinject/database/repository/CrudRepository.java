// Stand-in for vinject's SQL repository: a @Repository interface that extends it is implemented at
// run time by Components, on the connections it is given.
package net.zenvanor.vinject.database.repository;

public interface CrudRepository<T, ID> {

    /**
     * Inserts the entity's row, or replaces the row with the same primary key.
     */
    void save(T entity);

    /**
     * Runs the SQL with the params bound and returns the first column of the first row, or null.
     */
    <R> R query(String sql, Class<R> type, Object... params);
}
