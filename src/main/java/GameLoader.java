/**
 * Loads or resumes the game state off the UI thread and reports progress.
 */
public class GameLoader extends Thread{

    public void run(){
        try{
            GameState.loadProgress = 0;

            if (Game.started){
                GameState.resume();
            }else{

                GameState.load();
                Game.started = true;
            }

            GameState.start();
            // 100 is only reached when loading succeeds; on failure the progress stays at 0.
            GameState.loadProgress = 100;
        }catch(Exception e){
        }
    }

}
