// Stand-in for the maker's logging library: one Log for each class name.
package lansaren.gflog;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }
}
