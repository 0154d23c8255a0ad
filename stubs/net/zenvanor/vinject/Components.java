// Stand-in for vinject's component creation (the maker's library, not served here): finds the
// components under the root's package with ClassGraph, makes each once by constructor injection,
// and implements @Repository interfaces over SQL.
package net.zenvanor.vinject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import net.zenvanor.vinject.annotation.component.Repository;
import net.zenvanor.vinject.annotation.component.Root;
import net.zenvanor.vinject.annotation.database.Entity;

public final class Components {

    private final Object root;
    private final Callable<Connection> connections;
    private final Map<Class<?>, Object> made = new LinkedHashMap<>();

    private Components(Object root, Callable<Connection> connections) {
        this.root = root;
        this.connections = connections;
    }

    /**
     * Makes every class under the root's package that carries @Repository or one of the markers,
     * and returns them in the order made. The root itself was made by its host.
     */
    @SafeVarargs
    public static List<Object> create(Object root, Callable<Connection> connections, Class<? extends Annotation>... markers) {
        Components components = new Components(root, connections);
        List<Class<?>> classes = new ArrayList<>();
        try (ScanResult scan = new ClassGraph().enableAnnotationInfo().acceptPackages(root.getClass().getAnnotation(Root.class).packageName()).scan()) {
            classes.addAll(scan.getClassesWithAnnotation(Repository.class).loadClasses());
            for (Class<? extends Annotation> marker : markers) {
                classes.addAll(scan.getClassesWithAnnotation(marker).loadClasses());
            }
        }
        classes.forEach(components::get);
        return new ArrayList<>(components.made.values());
    }

    private Object get(Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        Object component = made.get(type);
        if (component == null) {
            try {
                if (type.isInterface()) {
                    component = repository(type);
                } else {
                    Constructor<?> constructor = type.getConstructors()[0];
                    component = constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(this::get).toArray());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not make " + type.getName(), e);
            }
            made.put(type, component);
        }
        return component;
    }

    /**
     * save, findByX, deleteByX and query run as SQL on the entity's table; default methods run as
     * written.
     */
    private Object repository(Class<?> type) {
        Class<?> entity = (Class<?>) ((ParameterizedType) type.getGenericInterfaces()[0]).getActualTypeArguments()[0];
        String table = entity.getAnnotation(Entity.class).value();
        List<Field> fields = new ArrayList<>();
        for (Field field : entity.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            String name = method.getName();
            try (Connection connection = connections.call()) {
                if (name.equals("save")) {
                    List<String> columns = fields.stream().map(Field::getName).toList();
                    String sql = "REPLACE INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)";
                    List<Object> values = new ArrayList<>();
                    for (Field field : fields) {
                        values.add(field.get(args[0]));
                    }
                    execute(connection, sql, values.toArray()).close();
                    return null;
                }
                if (name.equals("query")) {
                    try (PreparedStatement statement = execute(connection, (String) args[0], (Object[]) args[2]); ResultSet row = statement.getResultSet()) {
                        return row.next() ? row.getObject(1, (Class<?>) args[1]) : null;
                    }
                }
                String prefix = name.startsWith("findBy") ? "SELECT * FROM " : "DELETE FROM ";
                String column = name.substring(name.indexOf("By") + 2);
                String sql = prefix + table + " WHERE " + Character.toLowerCase(column.charAt(0)) + column.substring(1) + " = ?";
                try (PreparedStatement statement = execute(connection, sql, args[0]); ResultSet row = statement.getResultSet()) {
                    if (row == null || !row.next()) {
                        return null;
                    }
                    Object found = entity.getConstructor().newInstance();
                    for (Field field : fields) {
                        field.set(found, row.getObject(field.getName()));
                    }
                    return found;
                }
            }
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static PreparedStatement execute(Connection connection, String sql, Object... params) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        statement.execute();
        return statement;
    }
}
