package cn.zalvatra.gamesdk.home.model;

/**
 * A trade's pay status: 1 waiting, 2 paid, 3 failed.
 */
public class ParseStatu {
    public int status;
}
