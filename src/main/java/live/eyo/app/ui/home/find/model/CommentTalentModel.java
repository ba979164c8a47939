/*
 * Holds one talent's profile and counts; CommentTalentActivity changes worship and worshipCount in
 * place.
 */
package live.eyo.app.ui.home.find.model;

/**
 * 点评达人
 */
public class CommentTalentModel {
    public int worshipCount;
    public boolean worship;
    public int commentCount;
    public String userId="";
    public String userIcon="";
    public String nickname="";
}
