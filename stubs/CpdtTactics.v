(* This project's stand-in for the CpdtTactics library, which no registry serves here.
   It defines crush, the tactic that AutoEvaluator is given from that library, in a plain
   form built from the standard library's tactics. Compile it with coqc in the directory
   where AutoEvaluator runs (coqtop is started with -require-import CpdtTactics). *)
Require Import Lia.

Ltac crush := intros; simpl in *; try subst; auto; try congruence; try lia.
