/*
 * Rating values of one toilet: four category scores, their average and the number of ratings, with
 * clone copying all seven fields into a new object.
 */
package de.weldazo.handicapx.objects;

public class ToiletRating {
    public String id;

    public float equipment;
    public float findability;
    public float accessibility;
    public float clean;
    public float avg;

    public long  count;


    public ToiletRating clone() {
        ToiletRating tr = new ToiletRating();
        tr.equipment = this.equipment;
        tr.findability = this.findability;
        tr.count = this.count;
        tr.clean = this.clean;
        tr.accessibility = this.accessibility;
        tr.avg = this.avg;
        tr.id = this.id;
        return tr;
    }
}
