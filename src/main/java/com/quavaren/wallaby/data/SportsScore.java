package com.quavaren.wallaby.data;

/**
 * One game of the sports ticker feed. Scores are numeric strings; the alias is shown when present,
 * otherwise the team name.
 */
public class SportsScore {
    public String _sportName;
    public boolean _isPregame;
    public boolean _isFinal;
    public String _awayTeamAlias;
    public String _awayTeamName;
    public String _awayTeamScore;
    public String _homeTeamAlias;
    public String _homeTeamName;
    public String _homeTeamScore;
    public String _gameTime;
    public String _gameDate;
}
