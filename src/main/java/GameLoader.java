/**
 * Loads game data on a background thread. The first run loads settings and music; later runs
 * release old resources. loadProgress goes from 0 to 100, but stays at 0 if an exception is
 * thrown.
 */
public class GameLoader extends Thread{

    public void run(){
        try{
            GameScreen.loadProgress = 0;

            if (Game.started){
                GameScreen.releaseResources();
            }else{

                GameScreen.loadSettingsAndMusic();
                Game.started = true;
            }

            GameScreen.loadGameData();
            GameScreen.loadProgress = 100;
        }catch(Exception e){
        }
    }

}
