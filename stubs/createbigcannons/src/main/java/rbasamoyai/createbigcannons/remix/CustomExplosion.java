// Stand-in for Create Big Cannons' CustomExplosion, the mark of its own blasts.
package rbasamoyai.createbigcannons.remix;

public interface CustomExplosion {}
