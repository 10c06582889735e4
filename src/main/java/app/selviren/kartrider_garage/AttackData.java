/*
 * Holds one record row as public strings (name, ranking, kart, record and gap), all set once
 * through the constructor.
 */
package app.selviren.kartrider_garage;

public class AttackData
{
    public String name;
    public String ranking;
    public String kart;
    public String record;
    public String gap;

    public AttackData(String name, String ranking, String kart, String record, String gap)
    {
        this.name = name;
        this.ranking = ranking;
        this.kart = kart;
        this.record = record;
        this.gap = gap;
    }
}
