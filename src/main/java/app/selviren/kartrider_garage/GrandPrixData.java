/*
 * Holds one grand-prix ranking entry as four strings, user name, guild, rank and points, written
 * and read through plain setters and getters; each field stays null until set.
 */
package app.selviren.kartrider_garage;

public class GrandPrixData {
    private String gpUserName;
    private String gpGuild;
    private String gpRank;
    private String gpPoint;

    public void setUserName(String userName) {
        this.gpUserName = userName;
    }
    public void setGuild(String guild){this.gpGuild = guild;}
    public void setRank(String rank){this.gpRank = rank;}
    public void setPoint(String point){this.gpPoint = point;}

    public String getUserName(){return this.gpUserName;}
    public String getGuild(){return this.gpGuild;}
    public String getRank(){return this.gpRank;}
    public String getPoint(){return this.gpPoint;}
}
