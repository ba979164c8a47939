/*
 * Cache record of an id, a string key and any object, annotated as the table PublicCache.
 */
package cn.zalvatra.gamesdk.publiccache;

@Table(name = "PublicCache")
public class PublicCache {

    @Column(isId = true, name ="id")
    public long id;

    @Column(name = "key")
    public String key="";

    @Column(name = "publicObj")
    public Object publicObj;
}
